// Base-library replacement (kd.epm.epbs): stores data trace records as rows of ORM entity epbs_datatrace.
package kd.epm.epbs.business.datatrace;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataTraceHelper {
    public static void logDataTrace(List<Map<String, Object>> params) {
        DynamicObject[] traces = new DynamicObject[params.size()];
        for (int i = 0; i < traces.length; i++) {
            traces[i] = BusinessDataServiceHelper.newDynamicObject("epbs_datatrace");
            params.get(i).forEach(traces[i]::set);
        }
        SaveServiceHelper.save(traces);
    }
}
