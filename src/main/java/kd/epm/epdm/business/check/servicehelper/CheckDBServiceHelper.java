/*
 * Reads and updates rows of check-scene tables; each call's parameter object names the table type,
 * and sceneFilters narrows every query to the parameter's scene id. Updates query the ids of
 * matching rows, set the new values on them and save them. Reads return dynamic objects or wrap
 * them in a one-pass DataSet. A generic helper splits a collection into fixed-size batches.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;

/**
 * 对账情景表的读写：表类型选定实体，行以 scene 归属情景
 */
public class CheckDBServiceHelper {

    public static void update(CheckBizModelMultParam param, Map<String, Object> fieldValues, QFilter filter) {
        // Only id is selected; the new values are then set on these query results and saved.
        DynamicObjectCollection rows = QueryServiceHelper.query(param.getType().getEntity(), "id", sceneFilters(param, filter));
        for (DynamicObject row : rows) {
            fieldValues.forEach(row::set);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Each pair runs its own query and save in list order, so a row matched by two filters ends up
     * with the values of the later pair.
     */
    public static void updateMult(CheckBizModelMultParam param, List<Pair<Map<String, Object>, QFilter>> rows) {
        for (Pair<Map<String, Object>, QFilter> row : rows) {
            update(param, row.p1, row.p2);
        }
    }

    public static DataSet queryDataSet(CheckBizModelQueryParam param) {
        return dataSet(load(param));
    }

    public static DynamicObjectCollection load(CheckBizModelQueryParam param) {
        return QueryServiceHelper.query(param.getType().getEntity(), String.join(",", param.getSelectFieldKeys()),
                sceneFilters(param, param.getFilters()));
    }

    private static QFilter[] sceneFilters(CheckBizModelMultParam param, QFilter... filters) {
        // The caller's filters are copied into a new list, so the array passed in stays unchanged,
        // and the scene condition is appended last.
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        list.add(new QFilter("scene", QCP.equals, param.getSceneId()));
        return list.toArray(new QFilter[0]);
    }

    /** 引用字段读作其 id */
    private static DataSet dataSet(Collection<DynamicObject> objs) {
        Iterator<DynamicObject> it = objs.iterator();
        // The returned set reads the shared iterator once; after distinct or close, the original
        // yields no further rows.
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject obj = it.next();
                return new Row() {
                    @Override
                    public Long getLong(String field) {
                        return obj.get(field) == null ? null : obj.getLong(field);
                    }

                    @Override
                    public Integer getInteger(String field) {
                        // The long is narrowed by a cast, so a stored value outside int range
                        // wraps around instead of failing.
                        return obj.get(field) == null ? null : (int) obj.getLong(field);
                    }

                    @Override
                    public String getString(String field) {
                        return obj.getString(field);
                    }
                };
            }

            @Override
            public DataSet distinct() {
                Map<String, DynamicObject> rows = new LinkedHashMap<>();
                // Rows with the same JSON text collapse to the first one seen, and first-seen
                // order is kept.
                it.forEachRemaining(obj -> rows.putIfAbsent(obj.toJSONString(), obj));
                return dataSet(rows.values());
            }

            @Override
            public void close() {
                it.forEachRemaining(obj -> { });
            }
        };
    }

    /**
     * 按最大数量分批消费
     */
    public static <T> void batchConsumeInByMaxSize(Collection<T> ids, int maxSize, Consumer<? super Collection<T>> consumer) {
        // Five ids with maxSize 2 give batches of 2, 2 and 1; an empty collection never calls the
        // consumer.
        List<T> batch = new ArrayList<>(Math.min(ids.size(), maxSize));
        for (T id : ids) {
            batch.add(id);
            if (batch.size() == maxSize) {
                consumer.accept(batch);
                // A fresh list for each full batch lets the consumer keep the one it was given.
                batch = new ArrayList<>(maxSize);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
