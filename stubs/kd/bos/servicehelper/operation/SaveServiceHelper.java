// Host platform stand-in (kd.bos): saves ORM objects into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.OrmStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            OrmStore.save(obj);
        }
        return objs;
    }
}
