// Base-library replacement (kd.epm.epbs): parameters of a multidimensional (cube) query.
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MDDQueryParam implements Serializable {
    private boolean mddx;
    /** 查询的列（维度、度量），为空查全部列 */
    private List<String> fields;
    /** 维度 -> 成员 */
    private Map<String, List<Object>> filters;

    public boolean isMddx() {
        return mddx;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, List<Object>> filters) {
        this.filters = filters;
    }
}
