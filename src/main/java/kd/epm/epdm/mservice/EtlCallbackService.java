/*
 * Handles ETL callbacks. When the request's "type" is "IscxDataFlowEventEnd", it runs voucher
 * after-collect handling and fills balance currencies. It then passes every request to
 * IscxService.callback and returns that map.
 */
package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.voucher.EPMDVoucherCollectBackService;

/**
 *
 * @Title: EtlCallbackService
 * @description: ETL回调函数;
 */
@SDKMsService
public class EtlCallbackService {


    /**ETL回调函数; */
    public Map<String, Object> iscxRunningStatus(Map<String, Object> req) {

        Object type = req.get("type");
        // Calling equals on the literal means a null or missing type simply skips this branch.
        if ("IscxDataFlowEventEnd".equals(type)) {
            //调用凭证归集后的回调处理
            new EPMDVoucherCollectBackService().afterCollect();
            //填充余额表的币别
            EPMDBalanceServiceHelper.fillCurrencyId();
        }

        // 调用集成服务回调处理
        IscxService iscxService = new IscxService();
        return iscxService.callback(req);
    }

}
