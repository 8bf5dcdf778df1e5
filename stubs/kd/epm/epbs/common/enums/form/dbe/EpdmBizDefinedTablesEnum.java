// Base-library replacement (kd.epm.epbs): field keys of the user-defined table record form.
package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.FormFieldEnum;

public enum EpdmBizDefinedTablesEnum implements FormFieldEnum {
    table, biz, sql, remark;

    public static String getFormId() {
        return "epdm_biz_defined_tables";
    }
}
