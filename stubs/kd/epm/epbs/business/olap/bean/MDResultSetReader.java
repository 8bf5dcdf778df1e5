// Plain stand-in of the OLAP server: forward-only reader of a cube query's rows.
package kd.epm.epbs.business.olap.bean;

public interface MDResultSetReader {
    boolean next();

    Row getRow();

    void close();

    interface Row {
        MDResultSetMetaData getMetaData();

        Object getValue(int colIdx);
    }
}
