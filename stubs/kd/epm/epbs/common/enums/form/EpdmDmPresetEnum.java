// Base-library replacement (kd.epm.epbs): field keys of the model-field preset form.
package kd.epm.epbs.common.enums.form;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public enum EpdmDmPresetEnum implements FormFieldEnum {
    id, mainmodel, datamodel, field, fieldname, remark, label, datatype, datalen, scale, required, isprimary, isunique, idxname,
    storagetype, needbase, charencod, defvalue, aggtype;

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    public static EpdmDmPresetEnum get() {
        return id;
    }

    public String selectFields() {
        return Arrays.stream(values()).map(Enum::name).collect(Collectors.joining(","));
    }

    public Map<String, Object> getMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        for (EpdmDmPresetEnum key : values()) {
            map.put(key.s(), key.getObject(row));
        }
        return map;
    }
}
