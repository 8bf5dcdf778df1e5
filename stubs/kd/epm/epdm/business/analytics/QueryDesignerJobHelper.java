// Plain stand-in of the compute scheduler: grouped queries run as a compute job.
package kd.epm.epdm.business.analytics;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;

public class QueryDesignerJobHelper {

    /**
     * 在模型的数据链接上一次算出全部分组（不分页）
     */
    public static List<Map<String, Object>> executeJob(EPDMDataRequest request, String table) throws SQLException {
        String link = StringUtils.isEmpty(request.getLink())
                ? EPDMConstant.getDatabaseLink(IDUtils.toLong(request.getModel())) : request.getLink();
        String dbRoute = StringUtils.isEmpty(request.getDbRoute()) ? EPDMConstant.getDBRoute().getRouteKey() : request.getDbRoute();
        AbsDataSource ds = DbQueryUtils.getDataSource(MainModelServiceHelper.getLink(link), dbRoute);
        Map<String, Integer> fieldMap = new HashMap<>(8);
        if (null != request.getSelectFields()) {
            request.getSelectFields().forEach(field -> fieldMap.put(field, 1));
        }
        EPDMDataRequest.GroupEntity group = request.group(false);
        EpdmWhere where = request.where();
        String sql = DbQueryUtils.buildSelectSQl(ds, table, ModelUtils.getSelectGroupField(fieldMap, group.getFields()),
                where.getCondition(), group.getGroupBy(), request.order(), 0, 1, request.join());
        return DbQueryUtils.select(ds, sql, where.getVars());
    }
}
