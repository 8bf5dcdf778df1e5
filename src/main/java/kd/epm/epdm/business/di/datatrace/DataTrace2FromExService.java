/*
 * Queries trace records for a model and business model across all applications by passing a null
 * app to the parent.
 */
package kd.epm.epdm.business.di.datatrace;

/**
 * 数据集成下钻的溯源查询
 */
public class DataTrace2FromExService extends DataTrace2FromService {

    public DataTrace2FromExService(long modelId, long extModelId) {
        super(modelId, extModelId, null);
    }
}
