// Plain stand-in of the OLAP server: connections to the cube database (route epdm) and forward-only readers of a cube query.
package kd.epm.epbs.business.olap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

public class OlapServiceHelper {
    public static OlapConnection getOlapConnection(String cube, Long modelId) {
        return new OlapConnection(EPDMConstant.getDBRoute().getRouteKey());
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, OlapConnection conn) {
        try {
            PreparedStatement ps = conn.getConnection().prepareStatement(sql.getSql());
            for (int i = 0; i < sql.getVars().size(); i++) {
                ps.setObject(i + 1, sql.getVars().get(i));
            }
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i).toLowerCase());
            }
            MDResultSetMetaData metaData = new MDResultSetMetaData(names);
            MDResultSetReader.Row row = new MDResultSetReader.Row() {
                @Override
                public MDResultSetMetaData getMetaData() {
                    return metaData;
                }

                @Override
                public Object getValue(int colIdx) {
                    try {
                        return rs.getObject(colIdx + 1);
                    } catch (SQLException e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
            };
            return new MDResultSetReader() {
                @Override
                public boolean next() {
                    try {
                        return rs.next();
                    } catch (SQLException e) {
                        throw new KDBizException(e.getMessage());
                    }
                }

                @Override
                public Row getRow() {
                    return row;
                }

                @Override
                public void close() {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
            };
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** 读出多维模型查询的全部行（列名 -> 值） */
    public static List<Map<String, Object>> queryData(String cube, Long modelId, boolean multiAndNotExtModel, MDDQueryParam param) {
        OlapConnection conn = getOlapConnection(cube, modelId);
        conn.Open();
        try {
            SQLBuilder sql = BizModelQueryServiceHelper.buildSql(cube, -1, multiAndNotExtModel, param);
            MDResultSetReader reader = queryDataReader(sql, sql.getCubecatalog(), conn);
            List<Map<String, Object>> rows = new ArrayList<>();
            while (reader.next()) {
                MDResultSetMetaData meta = reader.getRow().getMetaData();
                Map<String, Object> row = new LinkedHashMap<>(8);
                for (int i = 0; i < meta.getColumCount(); i++) {
                    row.put(meta.getColName(i), reader.getRow().getValue(i));
                }
                rows.add(row);
            }
            reader.close();
            return rows;
        } finally {
            conn.close();
        }
    }
}
