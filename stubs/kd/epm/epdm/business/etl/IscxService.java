// Plain stand-in of the integration server: task runs and their running-status events.
package kd.epm.epdm.business.etl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IscxService {

    public Map<String, Object> callback(Map<String, Object> req) {
        throw new UnsupportedOperationException();
    }

    public long startWithParam(DynamicObject etlTask, Map<String, Object> runParams) {
        throw new UnsupportedOperationException();
    }
}
