// Base-library replacement (kd.epm.epbs): null-safe map checks.
package kd.epm.epbs.common.util;

import java.util.Map;

public class MapUtils {

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
