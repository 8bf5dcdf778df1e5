// Base-library replacement (kd.epm.epbs): field keys of the dimension-member structure form.
package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.FormFieldEnum;

public enum EpdmDbeStructEnum implements FormFieldEnum {
    number, field, storagetype, children, expand, model, aggoprt;

    public static String getFormId() {
        return "epdm_dbe_struct";
    }
}
