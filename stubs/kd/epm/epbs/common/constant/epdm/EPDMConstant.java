// Base-library replacement (kd.epm.epbs): epdm routes and data links.
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;

public class EPDMConstant {

    public static final DBRoute EIP_DB_ROUTE = DBRoute.of("eip");

    private static final DBRoute EPDM_DB_ROUTE = DBRoute.of("epdm");

    public static DBRoute getDBRoute() {
        return EPDM_DB_ROUTE;
    }

    /**
     * 默认数据链接编码，系统属性 epdm.link.default，默认 ck
     */
    public static String getClickHouseLink() {
        return System.getProperty("epdm.link.default", "ck");
    }

    /**
     * 模型（或其资源 epdm_dm）上保存的数据链接编码；都不存在时为 null
     */
    public static String getDatabaseLink(Long modelId) {
        if (modelId == null) {
            return null;
        }
        QFilter[] filters = new QFilter[]{new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId)};
        DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.databaselink.s(), filters);
        if (dm == null) {
            dm = QueryServiceHelper.queryOne("epdm_dm", EpdmDatamodelEnum.databaselink.s(), filters);
        }
        if (dm == null) {
            return null;
        }
        Object link = dm.get(EpdmDatamodelEnum.databaselink.s());
        return link instanceof DynamicObject ? ((DynamicObject) link).getString("number") : (String) link;
    }

    /**
     * 本库（database_type 为 self）的数据链接配置，没有时为 null
     */
    public static DynamicObject getSelfLink(boolean isDefault) {
        return QueryServiceHelper.queryOne("epbs_dblink", "id,number,name,database_type",
                new QFilter[]{new QFilter("database_type", "=", "self")});
    }
}
