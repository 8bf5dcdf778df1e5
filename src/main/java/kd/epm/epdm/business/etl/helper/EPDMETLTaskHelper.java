/*
 * Query and save helpers for collection tasks (epdm_etl_task). saveDiConfig keeps an integration
 * scheme in step with a task by number. isEmrRelationTarget follows a task's target resource to
 * its data model and checks for a bound business model. getDimMemberNum picks a business model's
 * dimensions of one type from the model cache, and getParamsByTaskIds turns task filter rows into
 * parameter rows. The methods are static and share no state.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

/**
 * 采集任务（epdm_etl_task）相关查询
 */
public class EPDMETLTaskHelper {

    /**
     * 按采集任务生成（或更新）同编码的已启用集成方案
     */
    public static void saveDiConfig(DynamicObject etlTask) {
        String number = etlTask.getString("number");
        // The scheme is matched by the task's number, so saving the same task twice updates one
        // scheme instead of adding a second.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("epdm_discheme", new QFilter[]{new QFilter("number", "=", number)});
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject("epdm_discheme");
            scheme.set("number", number);
        }
        scheme.set("name", etlTask.getString("name"));
        scheme.set("etltask", etlTask.getLong("id"));
        // Status 1 marks the scheme as enabled on every save, including when an existing scheme is
        // updated.
        scheme.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * 目标数据模型是否关联了业务模型（回传数据模型）
     */
    public static boolean isEmrRelationTarget(DynamicObject etlTask) {
        long resId = etlTask.getLong("datamodetar_id");
        // An id of 0 means the task has no target resource, so no lookup is made.
        if (resId == 0L) {
            return false;
        }
        // Maps the resource id back to its data model id; a null id means no data model is linked,
        // and the result is false without querying business models.
        Long dataModelId = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(resId)).get(resId);
        return dataModelId != null && QueryServiceHelper.exists("epbs_bizmodel", new QFilter[]{new QFilter("datamodel", "=", dataModelId)});
    }

    public static DynamicObject qryBizModelById(long bizModelId, String app) {
        return QueryServiceHelper.queryOne("epbs_bizmodel", "id,number", new QFilter[]{new QFilter("id", "=", bizModelId)});
    }

    /**
     * 业务模型中某类维度的编码（byNumber为false时为字段名）
     */
    public static List<String> getDimMemberNum(Long modelId, Long bizModelId, String app, DimTypeEnum type, boolean byNumber) {
        // Collects the ids of the model's dimensions whose type column equals the enum constant's
        // name.
        Set<Long> dimIds = QueryServiceHelper.query("epbs_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("type", "=", type.name())}).stream().map(dim -> dim.getLong("id")).collect(Collectors.toSet());
        // The cached business model's dimension map is keyed by dimension number; each entry's
        // dimension id is tested against the set built above.
        Map<String, IBizModelDim> dimMap = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDimMap();
        // With byNumber true the map key is returned, otherwise the dimension's database field
        // name; the list follows the cache map's iteration order.
        return dimMap.entrySet().stream().filter(entry -> dimIds.contains(entry.getValue().getDimensionId()))
                .map(entry -> byNumber ? entry.getKey() : entry.getValue().getDbFieldName()).collect(Collectors.toList());
    }

    /**
     * 任务的运行参数：无变量的过滤条件以过滤字段为参数，有变量的过滤条件以各变量为参数
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        DynamicObjectCollection params = new DynamicObjectCollection();
        for (DynamicObject task : QueryServiceHelper.query("epdm_etl_task", "filters", new QFilter[]{new QFilter("id", "in", taskIds)})) {
            for (DynamicObject filter : task.getDynamicObjectCollection("filters")) {
                DynamicObjectCollection vars = filter.getDynamicObjectCollection("vars_basedata");
                // A filter with no variables becomes one parameter row whose number and name are
                // both the filter column and whose value is the filter value, e.g. column org with
                // value 1001 gives number org, name org, value 1001.
                if (vars.isEmpty()) {
                    DynamicObject param = params.addNew();
                    param.set("number", filter.getString("filter_column"));
                    param.set("name", filter.getString("filter_column"));
                    param.set("value", filter.get("filter_value"));
                }
                // Each variable adds its referenced base data object itself, not a new row; a
                // variable used in several filters or tasks is added once for each use.
                vars.forEach(var -> params.add(var.getDynamicObject("fbasedataid")));
            }
        }
        return params;
    }
}
