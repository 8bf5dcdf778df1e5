// Host platform stand-in (kd.bos): SQL over JDBC on H2 (PostgreSQL mode), one in-memory database per route key.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;

public class DB {

    private static final Set<String> OPENED = new HashSet<>();

    /** Opens the database of a route key or DB-link number; the first open runs the schema resource db/<key>.sql. */
    public static synchronized Connection getConnection(String key) {
        try {
            Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + key
                    + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
            if (OPENED.add(key) && DB.class.getResource("/db/" + key + ".sql") != null) {
                try (Statement st = conn.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/db/" + key + ".sql' CHARSET 'UTF-8'");
                }
            }
            return conn;
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = getConnection(route.getRouteKey()); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw fail(e);
        }
        return new Rows(rows);
    }

    /** Runs one statement; true when it ran (a failure throws). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection conn = getConnection(route.getRouteKey()); PreparedStatement ps = prepare(conn, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = getConnection(route.getRouteKey()); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return queryDataSet("exitsTable", route,
                "select 1 from information_schema.tables where lower(table_name) = lower(?)", table).hasNext();
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)
                    ? new Timestamp(((java.util.Date) p).getTime()) : p);
        }
    }

    private static KDBizException fail(SQLException e) {
        KDBizException ex = new KDBizException(e.getMessage());
        ex.initCause(e);
        return ex;
    }

    /** 已读出的行（列名小写）；行本身也是列名 -> 值的 Map */
    public static final class Rows implements DataSet {

        private final List<Map<String, Object>> rows;
        private int next;

        public Rows(List<Map<String, Object>> rows) {
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return next < rows.size();
        }

        @Override
        public Row next() {
            return new MapRow(rows.get(next++));
        }

        @Override
        public DataSet distinct() {
            return new Rows(new ArrayList<>(new LinkedHashSet<>(rows.subList(next, rows.size()))));
        }

        @Override
        public void close() {
            next = rows.size();
        }
    }

    private static final class MapRow extends LinkedHashMap<String, Object> implements Row {

        MapRow(Map<String, Object> row) {
            super(row);
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field.toLowerCase());
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public String getString(String field) {
            Object v = get(field.toLowerCase());
            return v == null ? null : v.toString();
        }
    }
}
