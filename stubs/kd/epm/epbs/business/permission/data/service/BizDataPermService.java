// Plain stand-in of the data permission service: record ids the current user may access.
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public enum BizDataPermService {
    INSTANCE;

    public Collection<Long> getBizRecords(BizTreeListPermContext ctx, QFilter extra) {
        throw new UnsupportedOperationException();
    }
}
