// Base-library replacement (kd.epm.epbs): one row of a batch insert/update (act, sets, where express and its vars).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.Map;

public class EPDMBatchParam implements Serializable {
    private String act;
    private String express;
    private int type;
    private Map<String, Object> sets;
    private Object[] vars;

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, Object> getSets() {
        return sets;
    }

    public void setSets(Map<String, Object> sets) {
        this.sets = sets;
    }

    public Object[] getVars() {
        return vars;
    }

    public void setVars(Object[] vars) {
        this.vars = vars;
    }
}
