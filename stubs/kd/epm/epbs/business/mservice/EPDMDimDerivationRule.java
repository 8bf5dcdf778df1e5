// Base-library replacement (kd.epm.epbs): data scope of a dimension derivation (filter and custom where).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class EPDMDimDerivationRule implements Serializable {
    private EPDMFilter filter;
    private String customWhere;

    public EPDMFilter getFilter() {
        return filter;
    }

    public void setFilter(EPDMFilter filter) {
        this.filter = filter;
    }

    public String getCustomWhere() {
        return customWhere;
    }

    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }
}
