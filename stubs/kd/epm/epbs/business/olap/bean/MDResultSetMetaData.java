// Plain stand-in of the OLAP server: column names of a cube query's result.
package kd.epm.epbs.business.olap.bean;

import java.util.List;

public class MDResultSetMetaData {
    private final List<String> colNames;

    public MDResultSetMetaData(List<String> colNames) {
        this.colNames = colNames;
    }

    public int getColumCount() {
        return colNames.size();
    }

    public String getColName(int idx) {
        return colNames.get(idx);
    }
}
