// Base-library replacement (kd.epm.epbs): stores data trace records.
package kd.epm.epbs.business.datatrace;

import java.util.List;
import java.util.Map;

public class DataTraceHelper {
    public static void logDataTrace(List<Map<String, Object>> params) {
        throw new UnsupportedOperationException();
    }
}
