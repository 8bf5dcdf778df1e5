// Base-library replacement (kd.epm.epbs): globally unique ids.
package kd.epm.epbs.common.util;

import kd.bos.id.ID;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return String.valueOf(ID.genLongId());
    }
}
