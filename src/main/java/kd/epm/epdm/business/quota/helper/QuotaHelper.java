/*
 * Runs a quota's stored SQL and returns its rows plus a map of column types. It loads the quota's
 * detail JSON, picks the database route from the detail's link or the epdm default, executes the
 * query, then maps every row by lowercased column label. The instance is a shared singleton with
 * no state of its own.
 */
package kd.epm.epdm.business.quota.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * SQL 指标取数：detail 为 {"sql": 查询语句, "link": 数据链接编码（为空取 epdm 库）}
 */
public class QuotaHelper {

    private static final QuotaHelper INSTANCE = new QuotaHelper();

    public static QuotaHelper get() {
        return INSTANCE;
    }

    /**
     * @return 行（小写列名 -> 值），列名 -> 列类型
     */
    public Pair<List<Map<String, Object>>, Map<String, String>> getCalculateRes(long quotaId) {
        // A missing quota and a definition without SQL both end in the same message.
        DynamicObject quota = QueryServiceHelper.queryOne("epdm_quota", "id,detail", new QFilter[]{new QFilter("id", "=", quotaId)});
        JSONObject detail = quota == null ? null : JSON.parseObject(quota.getString("detail"));
        if (detail == null || StringUtils.isEmpty(detail.getString("sql"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标%s未配置取数SQL。", "QuotaHelper_1", "epm-epdm-business"), quotaId));
        }
        String link = detail.getString("link");
        // An empty link falls back to the epdm route key; otherwise the link string itself is used
        // as the route key. Connection, statement and result set are all closed when the block
        // exits, even on error.
        try (Connection conn = DB.getConnection(StringUtils.isEmpty(link) ? EPDMConstant.getDBRoute().getRouteKey() : link);
             PreparedStatement ps = conn.prepareStatement(detail.getString("sql"));
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            // Capacity is twice the column count so the map need not resize.
            Map<String, String> types = new LinkedHashMap<>(meta.getColumnCount() * 2);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Keys use the column label, so aliases apply, e.g. sum(famount) amt yields key
                // amt; ROOT lowercasing avoids locale-specific case rules. Two columns with the
                // same label share one key.
                types.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), meta.getColumnTypeName(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(types.size() * 2);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // The value comes straight from getObject, so its Java type depends on the
                    // driver, e.g. a decimal sum arrives as BigDecimal.
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return Pair.onePair(rows, types);
        } catch (SQLException e) {
            // Only the SQL error message is kept in the business exception.
            throw new KDBizException(e.getMessage());
        }
    }
}
