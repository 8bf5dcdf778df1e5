// Base-library replacement (kd.epm.epbs): one filter of a data request (field op value, with OR branches).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EPDMFilter implements Serializable {
    private String field;
    private String op;
    private Object value;
    private List<EPDMFilter> ors = new ArrayList<>(2);

    public EPDMFilter() {
    }

    public EPDMFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public EPDMFilter or(EPDMFilter filter) {
        ors.add(filter);
        return this;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<EPDMFilter> getOrs() {
        return ors;
    }

    public void setOrs(List<EPDMFilter> ors) {
        this.ors = ors;
    }
}
