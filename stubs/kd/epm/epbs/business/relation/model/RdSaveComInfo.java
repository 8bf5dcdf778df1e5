// Base-library replacement (kd.epm.epbs): save info of a rule run, for its data trace.
package kd.epm.epbs.business.relation.model;

import java.util.Map;
import java.util.Set;

public class RdSaveComInfo {
    private final long modelId;
    private final long bizModelId;
    private final long ruleId;
    private Map<String, Set<Long>> updateFieldMap;

    public RdSaveComInfo(long modelId, long bizModelId, long ruleId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.ruleId = ruleId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getRuleId() {
        return ruleId;
    }

    public Map<String, Set<Long>> getUpdateFieldMap() {
        return updateFieldMap;
    }

    public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
        this.updateFieldMap = updateFieldMap;
    }
}
