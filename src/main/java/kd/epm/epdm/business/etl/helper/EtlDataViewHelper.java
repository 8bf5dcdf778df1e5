/*
 * Rewrites a query so that it reads from a model's view SQL instead of its table when the model
 * defines one.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

public class EtlDataViewHelper {

    /**
     * 模型定义了视图（viewsql）时，从视图读取：from table 改为 from (viewsql) table
     */
    public static String buildSQLByView(DynamicObject model, String sql, String table) {
        String viewSql = model.getString("viewsql");
        if (StringUtils.isEmpty(viewSql)) {
            return sql;
        }
        // Only the first case-insensitive " from <table>" ending at a word boundary is replaced.
        // E.g. "select * from t1 where" with view "select a from x" becomes "select * from (select
        // a from x) t1 where". The quote calls keep regex characters in the table and view text
        // literal.
        return sql.replaceFirst("(?i) from " + Pattern.quote(table) + "\\b",
                Matcher.quoteReplacement(" from (" + viewSql + ") " + table));
    }
}
