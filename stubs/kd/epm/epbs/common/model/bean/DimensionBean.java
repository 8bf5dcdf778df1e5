// Base-library replacement (kd.epm.epbs): a dimension of an EPM model.
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class DimensionBean {

    private final String noneMemberNumber;

    public DimensionBean(DynamicObject row) {
        noneMemberNumber = row.getString("nonemember");
    }

    public String getNoneMemberNumber() {
        return noneMemberNumber;
    }
}
