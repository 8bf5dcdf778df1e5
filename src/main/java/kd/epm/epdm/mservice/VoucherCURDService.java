/*
 * Declares a batch add from a list of maps and a delete from one map. Both return
 * EPDMDataResponse<Object>.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;

@SDKMsService
public interface VoucherCURDService {

    EPDMDataResponse<Object> batchAdd(List<Map<String, Object>> dataMapList);

    EPDMDataResponse<Object> delete(Map<String, Object> dataMap);

}
