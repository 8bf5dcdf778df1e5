// Host platform stand-in (kd.bos): new and loaded ORM objects.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /**
     * 按主键加载，无此数据时抛出异常
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, null, new QFilter("id", "=", pk).toArray());
        if (row == null) {
            throw new KDBizException(String.format("%s中不存在主键为%s的数据。", entityName, pk));
        }
        return row;
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, null, filters);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return QueryServiceHelper.query(type.getName(), null, new QFilter("id", "in", Arrays.asList(pks)).toArray())
                .toArray(new DynamicObject[0]);
    }
}
