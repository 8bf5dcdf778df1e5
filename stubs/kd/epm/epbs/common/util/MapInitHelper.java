// Base-library replacement (kd.epm.epbs): builds a map from alternating keys and values.
package kd.epm.epbs.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapInitHelper {

    public static Map<String, Object> ofMap(Object... keyValues) {
        Map<String, Object> map = new HashMap<>(keyValues.length);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
