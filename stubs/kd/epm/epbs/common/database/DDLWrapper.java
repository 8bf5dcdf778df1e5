// Base-library replacement (kd.epm.epbs): DDL over a data source.
package kd.epm.epbs.common.database;

import java.sql.SQLException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DDLWrapper {

    public static DDLWrapper factory(AbsDataSource ds) {
        return new DDLWrapper();
    }

    public boolean tableExists(AbsDataSource ds, String table) throws SQLException {
        return ds.tableExists(table, null);
    }

    public String createTable(AbsDataSource ds, String table, DynamicObjectCollection fields, Map<String, String> defValByField) {
        throw new UnsupportedOperationException();
    }
}
