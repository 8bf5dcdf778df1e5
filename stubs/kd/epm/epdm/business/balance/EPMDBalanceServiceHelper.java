// Plain stand-in of the post-collection steps: currency of collected balance rows, recorded as a step (epdm_collect_step).
package kd.epm.epdm.business.balance;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EPMDBalanceServiceHelper {

    public static void fillCurrencyId() {
        DynamicObject step = BusinessDataServiceHelper.newDynamicObject("epdm_collect_step");
        step.set("step", "fillCurrencyId");
        step.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{step});
    }
}
