// Base-library replacement (kd.epm.epbs): primary keys of a data model.
package kd.epm.epbs.common.util.epdm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EtlUtil {

    public static List<String> getPkFields(DynamicObjectCollection presetRows) {
        throw new UnsupportedOperationException();
    }

    public static String getSysPrimaryKey(List<String> pkFields, Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }
}
