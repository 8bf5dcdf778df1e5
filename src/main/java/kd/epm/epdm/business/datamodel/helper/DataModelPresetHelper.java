/*
 * Reads preset-field rows that link a data model to a resource model. One method groups preset
 * fields by resource model number under a filter the caller narrows. The other two map model ids
 * to resource ids and back, each built from a single query.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * 数据模型预置字段及模型与资源的对应
 */
public class DataModelPresetHelper {

    /**
     * 挂在资源模型（datamodel）上的预置字段，按资源模型编码分组，保持预置顺序
     */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByFilter(Consumer<QFilter> customizer) {
        // The caller receives this filter before the query; since accept returns nothing, only
        // changes made to this object take effect.
        QFilter qFilter = new QFilter("datamodel", "is not null", null);
        customizer.accept(qFilter);
        // Linked keys and list values keep resource numbers in first-seen order and fields in id
        // order.
        Multimap<String, EPDMDataModelPreset> presets = MultimapBuilder.linkedHashKeys().arrayListValues().build();
        for (DynamicObject row : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), "datamodel.number,field,datatype",
                new QFilter[]{qFilter}, "id")) {
            presets.put(row.getString("datamodel.number"), new EPDMDataModelPreset(EpdmDmPresetEnum.field.getString(row),
                    EpdmDmPresetEnum.datatype.getString(row)));
        }
        return presets;
    }

    /**
     * 模型 id -> 其字段行关联的资源（epdm_dm）id；没有资源的模型不在结果中
     */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dataModelIds) {
        Map<Long, Long> idMap = new HashMap<>(16);
        // Rows whose datamodel id reads as 0 are dropped; when one model has several rows they
        // overwrite each other, and the query sets no order, so which resource remains is not
        // fixed here.
        QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(),
                        new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "in", dataModelIds)})
                .stream().filter(row -> EpdmDmPresetEnum.datamodel.getLong(row) != 0L)
                .forEach(row -> idMap.put(EpdmDmPresetEnum.mainmodel.getLong(row), EpdmDmPresetEnum.datamodel.getLong(row)));
        return idMap;
    }

    /**
     * 资源（epdm_dm）id -> 字段行关联它的模型 id
     */
    public static Map<Long, Long> getDataModelMainIdMap(List<Long> resIds) {
        Map<Long, Long> idMap = new HashMap<>(16);
        // A resource linked from several models keeps whichever row comes last, and the query sets
        // no order.
        QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(),
                        new QFilter[]{new QFilter(EpdmDmPresetEnum.datamodel.s(), "in", resIds)})
                .forEach(row -> idMap.put(EpdmDmPresetEnum.datamodel.getLong(row), EpdmDmPresetEnum.mainmodel.getLong(row)));
        return idMap;
    }
}
