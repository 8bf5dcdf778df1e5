// Base-library replacement (kd.epm.epbs): a dimension of an EPM model.
package kd.epm.epbs.common.model.bean;

public class DimensionBean {

    public String getNoneMemberNumber() {
        throw new UnsupportedOperationException();
    }
}
