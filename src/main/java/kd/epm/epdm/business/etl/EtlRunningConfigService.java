/*
 * Records a run of a collection task as an epdm_etl_running_status row that holds the task,
 * deployment id, parameters as JSON, a remark, the current user and the time.
 */
package kd.epm.epdm.business.etl;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;

/**
 * 采集任务运行状态及运行参数
 */
public class EtlRunningConfigService {

    public void saveRunningStatus(long taskId, long deployId, List<RunningConfig.Param> params, String extRemark) {
        // A new row is created on each call and no earlier row is changed, so the table keeps one
        // row per saved run.
        DynamicObject status = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        status.set("task", taskId);
        status.set("deployid", deployId);
        status.set("runningparam", JSON.toJSONString(params));
        status.set("extremark", extRemark);
        status.set("creator", RequestContext.get().getCurrUserId());
        status.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }
}
