package kd.epm.epdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class IDataModelUtils {

    public static void setValue(DynamicObject obj, String prop, Object value) {
        throw new UnsupportedOperationException();
    }
}
