// Plain stand-in of the post-collection steps: processing of collected vouchers, recorded as a step (epdm_collect_step).
package kd.epm.epdm.business.voucher;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EPMDVoucherCollectBackService {

    public void afterCollect() {
        DynamicObject step = BusinessDataServiceHelper.newDynamicObject("epdm_collect_step");
        step.set("step", "afterCollect");
        step.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{step});
    }
}
