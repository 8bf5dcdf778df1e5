// Base-library replacement (kd.epm.epbs): a WHERE condition with ? parameters and its bind values.
package kd.epm.epbs.common.database;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EpdmWhere {

    private final String condition;

    private final Object[] vars;

    public EpdmWhere(String condition, Object[] vars) {
        this.condition = condition;
        this.vars = vars;
    }

    public String getCondition() {
        return condition;
    }

    public Object[] getVars() {
        return vars;
    }

    /**
     * 条件文本，参数值已代入
     */
    public String printString() {
        StringBuilder sb = new StringBuilder();
        int k = 0;
        for (int i = 0; i < condition.length(); i++) {
            char c = condition.charAt(i);
            if (c == '?' && k < vars.length) {
                Object v = vars[k++];
                if (v == null) {
                    sb.append("null");
                } else if (v instanceof Number || v instanceof Boolean) {
                    sb.append(v);
                } else if (v instanceof Date) {
                    sb.append('\'').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v)).append('\'');
                } else {
                    sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return printString();
    }
}
