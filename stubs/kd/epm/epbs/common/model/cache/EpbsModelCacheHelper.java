// Base-library replacement (kd.epm.epbs): the structure of an EPM model, read from ORM entities epbs_bizmodel and epbs_dimension.
package kd.epm.epbs.common.model.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EpbsModelCacheHelper {

    public static EpbsModelCache get(Long modelId) {
        QFilter[] filters = new QFilter("model", "=", modelId).toArray();
        return new EpbsModelCache(QueryServiceHelper.query("epbs_bizmodel", "*", filters), QueryServiceHelper.query("epbs_dimension", "*", filters));
    }
}
