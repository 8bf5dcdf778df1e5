// Host platform stand-in (kd.bos): deletes ORM objects from the store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.delete(entityName, filters);
    }
}
