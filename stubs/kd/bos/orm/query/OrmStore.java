// Host platform stand-in (kd.bos): the in-memory ORM store, per entity name, loaded from orm-data.json.
package kd.bos.orm.query;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

public final class OrmStore {

    private static final Map<String, List<DynamicObject>> DATA = new HashMap<>();

    static {
        try (InputStream in = OrmStore.class.getClassLoader().getResourceAsStream("orm-data.json")) {
            if (in != null) {
                seed(JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField));
            }
        } catch (IOException e) {
            throw new KDBizException("orm-data.json: " + e);
        }
    }

    private OrmStore() {
    }

    /** Copies of the matching objects, ordered by "field [asc|desc], ..." when given, at most top when top > 0. */
    public static synchronized DynamicObjectCollection query(String entity, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject obj : DATA.getOrDefault(entity, new ArrayList<>())) {
            if (matches(obj, filters)) {
                result.add(obj.copy());
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] f = part.trim().split("\\s+");
                Comparator<DynamicObject> one = (x, y) -> QFilter.compare(x.get(f[0]), y.get(f[0]));
                one = f.length > 1 && "desc".equalsIgnoreCase(f[1]) ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
            result.sort(order);
        }
        if (top > 0 && result.size() > top) {
            result.subList(top, result.size()).clear();
        }
        return result;
    }

    /** Gives a new object an id and stores a copy; an object with a stored id replaces that one. */
    public static synchronized void save(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", ID.genLongId());
        }
        List<DynamicObject> rows = DATA.computeIfAbsent(obj.getEntityName(), k -> new ArrayList<>());
        QFilter same = new QFilter("id", "=", obj.get("id"));
        for (int i = 0; i < rows.size(); i++) {
            if (same.test(rows.get(i))) {
                rows.set(i, obj.copy());
                return;
            }
        }
        rows.add(obj.copy());
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = DATA.getOrDefault(entity, new ArrayList<>());
        int size = rows.size();
        rows.removeIf(obj -> matches(obj, filters));
        return size - rows.size();
    }

    /** Stores rows given as JSON: entity name -> list of rows; nested objects become references, lists of objects entries. */
    @SuppressWarnings("unchecked")
    public static synchronized void seed(Map<String, Object> data) {
        data.forEach((entity, rows) -> {
            for (Object row : (List<Object>) rows) {
                DynamicObject obj = new DynamicObject(entity);
                ((Map<String, Object>) row).forEach((k, v) -> obj.set(k, value(v)));
                save(obj);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object v) {
        if (v instanceof Map) {
            DynamicObject obj = new DynamicObject(null);
            ((Map<String, Object>) v).forEach((k, x) -> obj.set(k, value(x)));
            return obj;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) v).forEach(x -> list.add(value(x)));
            if (list.stream().allMatch(x -> x instanceof DynamicObject)) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                list.forEach(x -> rows.add((DynamicObject) x));
                return rows;
            }
            return list;
        }
        return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (!filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }
}
