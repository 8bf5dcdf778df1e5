// Plain stand-in of the integration engine: output and import batches of an integration (EPM target).
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

public class DIIntegrationService {

    protected final DIIntegrateContext ctx;

    public DIIntegrationService(DIIntegrateContext ctx) {
        this.ctx = ctx;
    }

    public void doOutput(Integer offset, String mark, Integer batchNumber, String convertTable) {
        record("output", offset, mark, batchNumber, convertTable);
    }

    public void dohand(Integer offset, String mark, Integer batchNumber) {
        record("hand", offset, mark, batchNumber, null);
    }

    /** Records the batch (epdm_dibatch) and, per year and period member, the trace record of the cells it wrote. */
    private void record(String type, Integer offset, String mark, Integer batchNumber, String convertTable) {
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("epdm_dibatch");
        batch.set("exeid", ctx.getCustomParam(DIContextParam.EXEID));
        batch.set("service", getClass().getSimpleName());
        batch.set("batchtype", type);
        batch.set("batchno", ctx.getBatNo());
        batch.set("offset", offset);
        batch.set("mark", mark);
        batch.set("batchnumber", batchNumber);
        batch.set("converttable", convertTable);
        SaveServiceHelper.save(new DynamicObject[]{batch});

        Map<String, List<String>> orgs = new HashMap<>(8);
        if (ctx.getOrg() != null) {
            ctx.getOrg().forEach((dim, members) -> {
                if (!members.isEmpty()) {
                    orgs.put(dim, members);
                }
            });
        }
        List<Map<String, Object>> traces = new ArrayList<>();
        ctx.getYear().forEach((yearDim, years) -> years.forEach(fy -> ctx.getPeriod().forEach((periodDim, periods) -> periods.forEach(pd -> {
            Map<String, List<String>> members = new HashMap<>(orgs);
            members.put(yearDim, Collections.singletonList(fy));
            members.put(periodDim, Collections.singletonList(pd));
            Map<String, Object> trace = new HashMap<>(16);
            trace.put("model", ctx.getModel().p1);
            trace.put("bizmodel", ctx.getBusModel().p1);
            trace.put("app", ctx.getApp());
            trace.put("scheme", ctx.getScheme().p1);
            trace.put("exeid", ctx.getCustomParam(DIContextParam.EXEID));
            trace.put("source", batch.getLong("id"));
            trace.put("fy", fy);
            trace.put("pd", pd);
            trace.put("members", JSON.toJSONString(members));
            traces.add(trace);
        }))));
        DataTraceHelper.logDataTrace(traces);
    }
}
