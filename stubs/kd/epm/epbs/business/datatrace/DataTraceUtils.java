// Base-library replacement (kd.epm.epbs): builds a data trace record from a rule's save info.
package kd.epm.epbs.business.datatrace;

import java.util.Map;

import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public class DataTraceUtils {
    public static Map<String, Object> getTraceInfoParam(RdSaveComInfo info) {
        throw new UnsupportedOperationException();
    }
}
