// Plain stand-in of the data permission service: grants the current user the records of the context's entity whose creator (the context's creator_id parameter) is that user.
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public enum BizDataPermService {
    INSTANCE;

    public Collection<Long> getBizRecords(BizTreeListPermContext ctx, QFilter extra) {
        QFilter filter = new QFilter(ctx.getCustomParam().get("creator_id"), "=", RequestContext.get().getCurrUserId());
        if (extra != null) {
            filter.and(extra);
        }
        return QueryServiceHelper.query(ctx.getBizNum(), "id", filter.toArray()).stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
