// Base-library replacement (kd.epm.epbs): a JDBC data source over the database of a link number or route key.
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.enums.DBTypeEnum;

public class AbsDataSource {

    private final String key;

    private DBRoute dbRoute;

    boolean defaultNull;

    public AbsDataSource(String key) {
        this.key = key;
    }

    public Connection getConnection() throws SQLException {
        return DB.getConnection(key);
    }

    /**
     * 每个链接都是 PostgreSQL 模式的 H2 库
     */
    public DBTypeEnum getType() {
        return DBTypeEnum.POSTGRESQL;
    }

    public DBRoute dbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void setDefaultNull(boolean defaultNull) {
        this.defaultNull = defaultNull;
    }

    public boolean tableExists(String table, String schema) throws SQLException {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "select count(*) from information_schema.tables where lower(table_name) = lower(?)")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }
}
