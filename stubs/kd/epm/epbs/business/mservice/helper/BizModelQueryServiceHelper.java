// Plain stand-in of the OLAP server: builds the query of a business model's cube (a table with one column per dimension and measure).
package kd.epm.epbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.SQLBuilder;

public class BizModelQueryServiceHelper {
    public static SQLBuilder buildSql(String cube, int top, boolean multiAndNotExtModel, MDDQueryParam cfg) {
        StringJoiner cols = new StringJoiner(", ");
        if (cfg.getFields() == null || cfg.getFields().isEmpty()) {
            cols.add("*");
        } else {
            cfg.getFields().forEach(f -> cols.add(quote(f)));
        }
        StringBuilder sql = new StringBuilder("select ").append(cols).append(" from ").append(quote(cube));
        List<Object> vars = new ArrayList<>();
        if (cfg.getFilters() != null) {
            String and = " where ";
            for (Map.Entry<String, List<Object>> entry : cfg.getFilters().entrySet()) {
                StringJoiner in = new StringJoiner(", ", " in (", ")");
                entry.getValue().forEach(v -> in.add("?"));
                vars.addAll(entry.getValue());
                sql.append(and).append(quote(entry.getKey())).append(in);
                and = " and ";
            }
        }
        if (top > 0) {
            sql.append(" limit ?");
            vars.add(top);
        }
        return new SQLBuilder(cube, sql.toString(), vars);
    }

    private static String quote(String name) {
        return '"' + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }
}
