/*
 * Immutable pair of ids returned by DataModelServiceHelper.queryDataModelBizExt: the system model
 * id first, then the business model id.
 */
package kd.epm.epdm.business.di.membermap.model;

/**
 * 数据模型的业务模型扩展：体系模型Id与业务模型Id
 */
public class MDModel {

    private final Long modelId;

    private final Long busModelId;

    public MDModel(Long modelId, Long busModelId) {
        this.modelId = modelId;
        this.busModelId = busModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBusModelId() {
        return busModelId;
    }
}
