// Base-library replacement (kd.epm.epbs): SQL building and running over a data source.
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.ds.DBRowSetReaderHandler;

public class DbQueryUtils {

    /**
     * 链接配置为空时使用路由对应的库
     */
    public static AbsDataSource getDataSource(DynamicObject linkCfg, String dbRouteKey) {
        return new AbsDataSource(linkCfg == null ? dbRouteKey : linkCfg.getString("number"));
    }

    public static String lowTable(String table) {
        return table.toLowerCase(Locale.ROOT);
    }

    /**
     * 分页查询：size 为每页行数（0 不分页），page 从 1 开始
     */
    public static String buildSelectSQl(AbsDataSource ds, String table, String selectFields, String condition, String groupBy,
                                        String order, int size, int page, String join) {
        StringBuilder sql = new StringBuilder(buildSQl(table, selectFields, condition, groupBy, join));
        if (null != order && !order.isEmpty()) {
            sql.append(" order by ").append(order);
        }
        if (size > 0) {
            sql.append(" limit ").append(size).append(" offset ").append((long) (Math.max(page, 1) - 1) * size);
        }
        return sql.toString();
    }

    public static String buildCountSQl(AbsDataSource ds, String table, String selectFields, String condition, String groupBy,
                                       String join) {
        return "select count(1) from (" + buildSQl(table, selectFields, condition, groupBy, join) + ") t_count";
    }

    private static String buildSQl(String table, String selectFields, String condition, String groupBy, String join) {
        StringBuilder sql = new StringBuilder("select ").append(selectFields).append(" from ").append(table);
        if (null != join && !join.isEmpty()) {
            sql.append(' ').append(join);
        }
        if (null != condition && !condition.isEmpty()) {
            sql.append(" where ").append(condition);
        }
        if (null != groupBy && !groupBy.isEmpty()) {
            sql.append(" group by ").append(groupBy);
        }
        return sql.toString();
    }

    public static int count(AbsDataSource ds, String sql, Object[] vars) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement ps = prepare(conn, sql, vars);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, Object[] vars) throws SQLException {
        return select(ds, sql, vars, null);
    }

    /**
     * 行以小写列名为键；有 handler 时逐行交给 handler，返回空列表
     */
    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, Object[] vars, DBRowSetReaderHandler handler)
            throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = ds.getConnection(); PreparedStatement ps = prepare(conn, sql, vars);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(meta.getColumnCount() * 2);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                if (handler == null) {
                    rows.add(row);
                } else {
                    handler.handle(row);
                }
            }
        }
        return rows;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] vars) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                ps.setObject(i + 1, vars[i]);
            }
        }
        return ps;
    }
}
