// Plain stand-in of the OLAP server: connections and result readers of a cube.
package kd.epm.epbs.business.olap;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;

public class OlapServiceHelper {
    public static OlapConnection getOlapConnection(String cube, Long modelId) {
        throw new UnsupportedOperationException();
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, OlapConnection conn) {
        throw new UnsupportedOperationException();
    }
}
