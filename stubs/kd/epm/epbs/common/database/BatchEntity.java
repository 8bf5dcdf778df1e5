// Base-library replacement (kd.epm.epbs): one batch statement with its parameter rows.
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.List;

public class BatchEntity {

    private final String sql;

    private final List<Object[]> vars = new ArrayList<>();

    public BatchEntity(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getVars() {
        return vars;
    }
}
