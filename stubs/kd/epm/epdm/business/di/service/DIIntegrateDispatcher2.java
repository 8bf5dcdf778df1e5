// Plain stand-in of the integration engine: records a submitted integration task as an execute record (epdm_diexecute).
package kd.epm.epdm.business.di.service;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DIIntegrateDispatcher2 {

    private static final Log LOG = LogFactory.getLog(DIIntegrateDispatcher2.class);

    public static void submitTaskDistribute(IntegrateEntity entity) {
        DynamicObject exe = BusinessDataServiceHelper.newDynamicObject("epdm_diexecute");
        exe.set("batchno", entity.getBatNo());
        exe.set("app", entity.getApp());
        exe.set("model", entity.getModel().p1);
        exe.set("bizmodel", entity.getBusModel().p1);
        exe.set("scheme", entity.getScheme().p1);
        exe.set("org", entity.getOrg());
        exe.set("year", entity.getYear());
        exe.set("period", entity.getPeriod());
        exe.set("othertardim", entity.getOtherTarDim());
        SaveServiceHelper.save(new DynamicObject[]{exe});
        LOG.info("DI task submitted: " + JSON.toJSONString(exe));
    }
}
