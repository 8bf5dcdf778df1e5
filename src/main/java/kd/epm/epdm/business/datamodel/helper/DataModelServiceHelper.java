/*
 * Looks up information linked to a data model through the platform query service. It finds the
 * business model bound to a data model, turns a resource model's detail rows into JSON, and finds
 * the first preset field flagged as primary. Callers reach it through the single instance returned
 * by get(). It keeps no state, so the calls can be made in any order.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.membermap.model.MDModel;

public class DataModelServiceHelper {

    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    /**
     * 数据模型关联的业务模型（epbs_bizmodel.datamodel）：体系模型Id与业务模型Id
     */
    public MDModel queryDataModelBizExt(Long dataModelId) {
        DynamicObject bizModel = QueryServiceHelper.queryOne("epbs_bizmodel", "id,model",
                new QFilter[]{new QFilter("datamodel", "=", dataModelId)});
        // The result pairs the row's model column (the system model id) with its own id (the
        // business model id), in that constructor order.
        return new MDModel(bizModel.getLong("model"), bizModel.getLong("id"));
    }

    /**
     * 资源模型（epdm_dm）的字段：分录 details（field、name、datatype）
     */
    public JSONArray getDataModelFields(DynamicObject epdmDm) {
        // The details collection goes through a JSON string, so the caller gets a fastjson array
        // built from that text rather than the DynamicObject rows themselves.
        return JSON.parseArray(JSON.toJSONString(epdmDm.getDynamicObjectCollection("details")));
    }

    /**
     * 数据模型或其资源模型的首个主键字段（预置字段 isprimary），没有时为 null
     */
    public String getPrimaryKeyField(DynamicObject model) {
        // Preset rows match when either their mainmodel or their datamodel equals the given id, so
        // the same call works whether it is passed a data model or its resource model.
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", model.getLong("id"))
                .or(new QFilter("datamodel", "=", model.getLong("id")));
        // Rows come sorted by id, so with several primary rows the one with the lowest id wins;
        // when no row is flagged, the loop ends and null is returned.
        for (DynamicObject preset : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), "field,isprimary",
                new QFilter[]{filter}, "id")) {
            if (D.x(preset.get(EpdmDmPresetEnum.isprimary.s()))) {
                return EpdmDmPresetEnum.field.getString(preset);
            }
        }
        return null;
    }
}
