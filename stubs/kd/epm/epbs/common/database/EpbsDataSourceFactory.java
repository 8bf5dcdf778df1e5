// Base-library replacement (kd.epm.epbs): opens a data source from a DB-link number.
package kd.epm.epbs.common.database;

public class EpbsDataSourceFactory {

    public static AbsDataSource getDataSource(String linkNumber, String dbRouteKey, boolean cache) {
        return new AbsDataSource(linkNumber);
    }
}
