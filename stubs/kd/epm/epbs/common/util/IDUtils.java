// Base-library replacement (kd.epm.epbs): id checks and lenient id parsing.
package kd.epm.epbs.common.util;

public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /**
     * 非数字文本为 0
     */
    public static Long toLong(String id) {
        return D.l(id);
    }

    public static long toLong2(Object id) {
        return D.l(id);
    }
}
