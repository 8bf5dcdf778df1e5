// Base-library replacement (kd.epm.epbs): field keys of the data-model form.
package kd.epm.epbs.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum EpdmDatamodelEnum implements FormFieldEnum {
    id, number, name, type, table, appid, tableexists, remark, catalog, databaselink;

    public static String getFormId() {
        return "epdm_dm_main";
    }

    public static EpdmDatamodelEnum get() {
        return id;
    }

    public String selectFields() {
        return Arrays.stream(values()).map(Enum::name).collect(Collectors.joining(","));
    }
}
