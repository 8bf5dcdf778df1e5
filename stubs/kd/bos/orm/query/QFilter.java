// Host platform stand-in (kd.bos): a filter on ORM objects, also rendered as an SQL condition.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class QFilter implements Serializable {

    private static final String OUTSIDE_QUOTES = "(?=(?:[^']*'[^']*')*[^']*$)";
    private static final Pattern JOIN = Pattern.compile("(?i)\\s+(and|or)\\s+" + OUTSIDE_QUOTES);
    private static final Pattern CONDITION = Pattern.compile(
            "(?is)\\s*([\\w.]+)\\s*(<>|!=|<=|>=|=|<|>|not\\s+in|in|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    /** Each entry: "AND" or "OR", then the QFilter joined to everything before it. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Parses "field op value" conditions joined by AND/OR. */
    public static QFilter of(String text) {
        Matcher join = JOIN.matcher(text);
        QFilter filter = null;
        String op = null;
        int start = 0;
        while (true) {
            boolean found = join.find();
            Matcher m = CONDITION.matcher(text.substring(start, found ? join.start() : text.length()));
            if (!m.matches()) {
                throw new KDBizException("QFilter: " + text);
            }
            QFilter c = new QFilter(m.group(1), m.group(2), literal(m.group(3)));
            filter = filter == null ? c : "and".equalsIgnoreCase(op) ? filter.and(c) : filter.or(c);
            if (!found) {
                return filter;
            }
            op = join.group(1);
            start = join.end();
        }
    }

    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    private static Object literal(String s) {
        if (s.startsWith("(") && s.endsWith(")")) {
            List<Object> list = new ArrayList<>();
            for (String item : s.substring(1, s.length() - 1).split("," + OUTSIDE_QUOTES)) {
                list.add(literal(item.trim()));
            }
            return list;
        }
        if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        if (s.matches("-?\\d+")) {
            return Long.valueOf(s);
        }
        return s.matches("-?\\d*\\.\\d+") ? new BigDecimal(s) : s.isEmpty() ? null : s;
    }

    public boolean test(DynamicObject obj) {
        boolean result = match(obj.get(property));
        for (Object[] nest : nests) {
            result = "AND".equals(nest[0]) ? result && ((QFilter) nest[1]).test(obj) : result || ((QFilter) nest[1]).test(obj);
        }
        return result;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "=":
                return compare(v, value) == 0;
            case "<>":
            case "!=":
                return compare(v, value) != 0;
            case "in":
                return values().stream().anyMatch(x -> compare(v, x) == 0);
            case "not in":
                return values().stream().noneMatch(x -> compare(v, x) == 0);
            case "like":
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && text(norm(v)).matches(regex);
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = compare(v, value);
                return "<".equals(cp) ? c < 0 : ">".equals(cp) ? c > 0 : "<=".equals(cp) ? c <= 0 : c >= 0;
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    /** Orders values as the database would: numbers by value, references by id, null last. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private static String sql(Object v) {
        v = v instanceof DynamicObject || v instanceof Boolean ? norm(v) : v;
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return text(norm(v));
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp.toUpperCase());
        if (cp.endsWith("in")) {
            StringJoiner list = new StringJoiner(", ", " (", ")");
            values().forEach(x -> list.add(sql(x)));
            sb.append(list);
        } else if (!cp.startsWith("is")) {
            sb.append(' ').append(sql(value));
        }
        String result = sb.toString();
        for (Object[] nest : nests) {
            result = "(" + result + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return result;
    }
}
