// Plain stand-in of the compute scheduler: grouped queries run as a compute job.
package kd.epm.epdm.business.analytics;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataRequest;

public class QueryDesignerJobHelper {

    public static List<Map<String, Object>> executeJob(EPDMDataRequest request, String table) {
        throw new UnsupportedOperationException();
    }
}
