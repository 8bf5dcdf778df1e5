// Host platform stand-in (kd.bos): a connection to an OLAP database, here the H2 database of a key.
package kd.bos.olap.dataSources;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class OlapConnection {

    private final String dbKey;
    private Connection connection;

    public OlapConnection(String dbKey) {
        this.dbKey = dbKey;
    }

    public void Open() {
        if (connection == null) {
            connection = DB.getConnection(dbKey);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
