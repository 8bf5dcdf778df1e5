// Base-library replacement (kd.epm.epbs): DDL over a data source.
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

public class DDLWrapper {

    public static DDLWrapper factory(AbsDataSource ds) {
        return new DDLWrapper();
    }

    public boolean tableExists(AbsDataSource ds, String table) throws SQLException {
        return ds.tableExists(table, null);
    }

    /**
     * 按字段行建表，返回执行的建表语句
     */
    public String createTable(AbsDataSource ds, String table, DynamicObjectCollection fields, Map<String, String> defValByField) {
        List<String> cols = new ArrayList<>(fields.size() + 1);
        List<String> pks = new ArrayList<>(4);
        for (DynamicObject f : fields) {
            String field = EpdmDmPresetEnum.field.getString(f);
            cols.add(column(ds, f, defValByField == null ? null : defValByField.get(field)));
            if (D.x(EpdmDmPresetEnum.isprimary.getObject(f))) {
                pks.add(field);
            }
        }
        if (!pks.isEmpty()) {
            cols.add("primary key (" + String.join(", ", pks) + ")");
        }
        return execute(ds, "create table " + table + " (" + String.join(", ", cols) + ")");
    }

    public String addColumn(AbsDataSource ds, String table, DynamicObject field) {
        return execute(ds, "alter table " + table + " add column "
                + column(ds, field, EpdmDmPresetEnum.defvalue.getString(field)));
    }

    /**
     * 删列，含该列的索引随之删除（同 PostgreSQL）
     */
    public String dropColumn(AbsDataSource ds, String table, String field) {
        try {
            for (Map<String, Object> index : DbQueryUtils.select(ds, "select distinct c.index_name from information_schema.index_columns c"
                    + " join information_schema.indexes i on i.index_schema = c.index_schema and i.index_name = c.index_name"
                    + " where lower(c.table_name) = lower(?) and lower(c.column_name) = lower(?) and i.index_type_name <> 'PRIMARY KEY'",
                    new Object[]{table, field})) {
                execute(ds, "drop index if exists " + index.get("index_name"));
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return execute(ds, "alter table " + table + " drop column " + field);
    }

    /**
     * 按字段行修改列的类型（长度、精度）
     */
    public String alterColumn(AbsDataSource ds, String table, DynamicObject field) {
        return execute(ds, "alter table " + table + " alter column " + EpdmDmPresetEnum.field.getString(field)
                + " set data type " + type(field));
    }

    public String createIndex(AbsDataSource ds, String table, String index, List<String> fields, boolean unique) {
        return execute(ds, "create " + (unique ? "unique " : "") + "index " + index + " on " + table
                + " (" + String.join(", ", fields) + ")");
    }

    public String dropTable(AbsDataSource ds, String table) {
        return execute(ds, "drop table " + table);
    }

    /**
     * 列定义：类型带长度精度，默认值，非空（defaultNull 时不加非空约束）
     */
    private String column(AbsDataSource ds, DynamicObject f, String defValue) {
        StringBuilder col = new StringBuilder(EpdmDmPresetEnum.field.getString(f)).append(' ').append(type(f));
        if (defValue != null && !defValue.isEmpty()) {
            col.append(" default '").append(defValue.replace("'", "''")).append('\'');
        }
        if (!ds.defaultNull && D.x(EpdmDmPresetEnum.required.getObject(f))) {
            col.append(" not null");
        }
        return col.toString();
    }

    private static String type(DynamicObject f) {
        String type = EpdmDmPresetEnum.datatype.getString(f).trim().toLowerCase(Locale.ROOT);
        int len = D.i(EpdmDmPresetEnum.datalen.getObject(f));
        if (len > 0 && !type.contains("(") && (type.contains("char") || "decimal".equals(type) || "numeric".equals(type))) {
            int scale = D.i(EpdmDmPresetEnum.scale.getObject(f));
            type = type + "(" + len + (scale > 0 ? "," + scale : "") + ")";
        }
        return type;
    }

    private static String execute(AbsDataSource ds, String sql) {
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            st.execute(sql);
            return sql;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
