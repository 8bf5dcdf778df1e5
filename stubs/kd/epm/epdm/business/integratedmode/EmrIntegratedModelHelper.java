// Plain stand-in of the union-model engine: the combined model (epdm_dm, type DataComb) of a data model and a report business model.
package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;

public class EmrIntegratedModelHelper {

    /** 模型编码为“数据模型编码_多维模型编码”，已有则更新其来源；数据模型或业务模型不存在时为 false */
    public static boolean saveFromEmr(Long dataModelId, Long bizModelId) {
        DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,name", new QFilter[]{new QFilter("id", "=", dataModelId)});
        DynamicObject biz = QueryServiceHelper.queryOne("epbs_bizmodel", "id,cube", new QFilter[]{new QFilter("id", "=", bizModelId)});
        if (dm == null || biz == null) {
            return false;
        }
        String number = dm.getString("number") + "_" + biz.getString("cube");
        DynamicObject comb = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter[]{new QFilter("number", "=", number)});
        if (comb == null) {
            comb = BusinessDataServiceHelper.newDynamicObject("epdm_dm");
            comb.set("number", number);
            comb.set("name", dm.get("name"));
            comb.set("type", ResourceTypeEnum.DataComb.getNumber());
        }
        JSONObject dmSource = new JSONObject();
        dmSource.put("datamodel", dataModelId);
        JSONObject bizSource = new JSONObject();
        bizSource.put("bizmodel", bizModelId);
        JSONObject definition = new JSONObject();
        definition.put("sources", new Object[]{dmSource, bizSource});
        comb.set("unionmodel", definition.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{comb});
        return true;
    }
}
