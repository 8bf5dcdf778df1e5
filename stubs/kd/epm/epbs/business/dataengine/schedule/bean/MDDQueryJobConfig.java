// Plain stand-in of the compute scheduler: config of a QUERY job over a business model's cube.
package kd.epm.epbs.business.dataengine.schedule.bean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class MDDQueryJobConfig {
    private Long modelId;
    private String cube;
    private boolean multiAndNotExtModel;
    private MDDQueryParam param;

    public void build(Long modelId, Long bizModelId, MDDQueryParam param) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("业务模型%s不存在。", "MDDQueryJobConfig_1", "epm-epbs-business"), bizModelId));
        }
        param.setMddx(bizModel.isMddx());
        this.modelId = modelId;
        this.cube = bizModel.getCube();
        this.multiAndNotExtModel = bizModel.isMultiAndNotExtModel();
        this.param = param;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public boolean isMultiAndNotExtModel() {
        return multiAndNotExtModel;
    }

    public void setMultiAndNotExtModel(boolean multiAndNotExtModel) {
        this.multiAndNotExtModel = multiAndNotExtModel;
    }

    public MDDQueryParam getParam() {
        return param;
    }

    public void setParam(MDDQueryParam param) {
        this.param = param;
    }
}
