/*
 * Reads a data link record by its number, returning only its id, number, name and database type.
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MainModelServiceHelper {

    /**
     * 数据链接配置（epbs_dblink），不存在时为 null
     */
    public static DynamicObject getLink(String linkNumber) {
        return QueryServiceHelper.queryOne("epbs_dblink", "id,number,name,database_type",
                new QFilter[]{new QFilter("number", "=", linkNumber)});
    }
}
