// Plain stand-in of the integration server: task runs (iscx_run) and their running-status events.
package kd.epm.epdm.business.etl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;

public class IscxService {

    /** Records the event on the run named by "deployId"; answers the event with the run's task and event count. */
    public Map<String, Object> callback(Map<String, Object> req) {
        DynamicObject run = BusinessDataServiceHelper.loadSingle("iscx_run", new QFilter[]{new QFilter("id", "=", D.l(req.get("deployId")))});
        if (run == null) {
            throw new KDBizException(String.format("运行记录%s不存在。", req.get("deployId")));
        }
        DynamicObject event = run.getDynamicObjectCollection("events").addNew();
        req.forEach(event::set);
        event.set("time", new Date());
        run.set("status", req.get("type"));
        SaveServiceHelper.save(new DynamicObject[]{run});
        Map<String, Object> result = new LinkedHashMap<>(req);
        result.put("task", run.getLong("task"));
        result.put("events", run.getDynamicObjectCollection("events").size());
        return result;
    }

    /** Records a run of the task with its parameters; answers the run id. */
    public long startWithParam(DynamicObject etlTask, Map<String, Object> runParams) {
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("iscx_run");
        run.set("task", etlTask.getLong("id"));
        run.set("params", JSON.toJSONString(runParams));
        run.set("status", "running");
        run.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{run});
        return run.getLong("id");
    }
}
