// Base-library replacement (kd.epm.epbs): save info of a rule run, for its data trace.
package kd.epm.epbs.business.relation.model;

import java.util.Map;
import java.util.Set;

public class RdSaveComInfo {
    private Map<String, Set<Long>> updateFieldMap;

    public Map<String, Set<Long>> getUpdateFieldMap() {
        return updateFieldMap;
    }

    public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
        this.updateFieldMap = updateFieldMap;
    }
}
