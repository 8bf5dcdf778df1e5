package kd.epm.epdm.business.datamodel.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.common.collect.Multimap;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * 数据模型预置字段及模型与资源的对应
 */
public class DataModelPresetHelper {

    public static Multimap<String, EPDMDataModelPreset> queryPresetByFilter(Consumer<QFilter> customizer) {
        throw new UnsupportedOperationException();
    }

    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dataModelIds) {
        throw new UnsupportedOperationException();
    }

    public static Map<Long, Long> getDataModelMainIdMap(List<Long> resIds) {
        throw new UnsupportedOperationException();
    }
}
