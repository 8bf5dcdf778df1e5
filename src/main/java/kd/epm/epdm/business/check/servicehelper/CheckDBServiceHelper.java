package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;

/**
 * 对账情景表的读写
 */
public class CheckDBServiceHelper {

    public static void update(CheckBizModelMultParam param, Map<String, Object> fieldValues, QFilter filter) {
        throw new UnsupportedOperationException();
    }

    public static void updateMult(CheckBizModelMultParam param, List<Pair<Map<String, Object>, QFilter>> rows) {
        throw new UnsupportedOperationException();
    }

    public static DataSet queryDataSet(CheckBizModelQueryParam param) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObjectCollection load(CheckBizModelQueryParam param) {
        throw new UnsupportedOperationException();
    }

    /**
     * 按最大数量分批消费
     */
    public static <T> void batchConsumeInByMaxSize(Collection<T> ids, int maxSize, Consumer<? super Collection<T>> consumer) {
        List<T> batch = new ArrayList<>(Math.min(ids.size(), maxSize));
        for (T id : ids) {
            batch.add(id);
            if (batch.size() == maxSize) {
                consumer.accept(batch);
                batch = new ArrayList<>(maxSize);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
