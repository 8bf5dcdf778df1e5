// Base-library replacement (kd.epm.epbs): one derivation rule (member ranges, measure filter, condition, target value).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class EPDMRuleFilter implements Serializable {
    private Map<String, List<String>> ins;
    private String measureFilter;
    private String condition;
    private String value;

    public Map<String, List<String>> getIns() {
        return ins;
    }

    public void setIns(Map<String, List<String>> ins) {
        this.ins = ins;
    }

    public String getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(String measureFilter) {
        this.measureFilter = measureFilter;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
