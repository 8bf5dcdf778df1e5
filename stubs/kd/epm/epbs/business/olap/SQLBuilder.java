// Plain stand-in of the OLAP server: a built cube query (SQL over the cube's table and its bind values).
package kd.epm.epbs.business.olap;

import java.util.List;

public class SQLBuilder {
    private final String cubecatalog;
    private final String sql;
    private final List<Object> vars;

    public SQLBuilder(String cubecatalog, String sql, List<Object> vars) {
        this.cubecatalog = cubecatalog;
        this.sql = sql;
        this.vars = vars;
    }

    public String getCubecatalog() {
        return cubecatalog;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getVars() {
        return vars;
    }
}
