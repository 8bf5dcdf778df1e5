// Host platform stand-in (kd.bos): queries on the ORM store; results are copies of the whole matching objects.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * selectFields is ignored in this stub, so every result carries all properties; the platform's
     * QueryServiceHelper returns only the fields named in selectFields.
     */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmStore.query(entity, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return OrmStore.query(entity, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return OrmStore.query(entity, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return OrmStore.query(entity, filters, orderBy, top);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmStore.query(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }
}
