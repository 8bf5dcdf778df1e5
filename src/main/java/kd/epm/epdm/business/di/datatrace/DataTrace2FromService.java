/*
 * Finds the trace record (epbs_datatrace) behind a given set of dimension members. The constructor
 * fixes the model, an optional business model and an optional application. queryDataTraceFrom then
 * scans the matching rows newest first and copies the first row that covers the members into a
 * DataTraceFrom.
 */
package kd.epm.epdm.business.di.datatrace;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 按维度成员查询采集时记录的溯源信息
 */
public class DataTrace2FromService {

    protected final long modelId;

    protected final long extModelId;

    protected final String app;

    public DataTrace2FromService(long modelId, long extModelId, String app) {
        this.modelId = modelId;
        this.extModelId = extModelId;
        this.app = app;
    }

    /**
     * 最近一条覆盖这些维度成员的采集溯源记录（记录中每个维度的成员都含给定成员），没有时为null
     */
    public DataTraceFrom queryDataTraceFrom(Map<String, String> memberMap) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("members", "is not null", null));
        // A business model id of 0 or less adds no business model filter.
        if (extModelId > 0L) {
            filter.and(new QFilter("bizmodel", "=", extModelId));
        }
        // A null or empty app adds no application filter, which is how the Ex subclass searches
        // every app.
        if (StringUtils.isNotEmpty(app)) {
            filter.and(new QFilter("app", "=", app));
        }
        // Ordering by id descending makes the first match the latest trace row.
        for (DynamicObject trace : QueryServiceHelper.query("epbs_datatrace", "*", filter.toArray(), "id desc")) {
            JSONObject members = JSON.parseObject(trace.getString("members"));
            // Every key in the stored members JSON must list the member the caller gave for that
            // key; a key the caller omits looks up null. E.g. stored {org:[A,B]} matches memberMap
            // {org:B} but not {year:FY1}.
            if (members.entrySet().stream().allMatch(e -> ((List<?>) e.getValue()).contains(memberMap.get(e.getKey())))) {
                DataTraceFrom from = new DataTraceFrom();
                from.setEi(trace.getLong("exeid"));
                from.setFi(trace.getLong("source"));
                from.setSi(trace.getLong("scheme"));
                from.setPd(trace.getString("pd"));
                from.setFy(trace.getString("fy"));
                return from;
            }
        }
        return null;
    }
}
