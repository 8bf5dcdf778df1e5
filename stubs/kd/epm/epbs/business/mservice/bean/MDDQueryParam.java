// Base-library replacement (kd.epm.epbs): parameters of a multidimensional (cube) query.
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;

public class MDDQueryParam implements Serializable {
    private boolean mddx;

    public boolean isMddx() {
        return mddx;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }
}
