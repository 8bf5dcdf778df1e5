/*
 * Declares create, update and delete operations driven by parameter maps or request objects, each
 * returning an EPDMDataResponse. Batch variants take lists. The OpenAPI variants mirror the
 * single-map create, update and delete. checkModelPermission alone returns a plain boolean rather
 * than a response.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface DataModelCUDService {


	EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest request);
    EPDMDataResponse<Map<String, Object>> create(Map<String, Object> dataMap);
    EPDMDataResponse<Map<String, Object>> update(Map<String, Object> dataMap);
    EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> dataMap);
    
    EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests);
    
	/**
	 * Unlike its single-map siblings, actionMult takes a list of maps and returns a response that
	 * wraps a list of maps.
	 */
	EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> dataMapList);


	EPDMDataResponse<Map<String, Object>> createOpenAPI(Map<String, Object> dataMap);
	
	EPDMDataResponse<Map<String, Object>> updateOpenAPI(Map<String, Object> dataMap);
	EPDMDataResponse<Map<String, Object>> deleteOpenAPI(Map<String, Object> dataMap);

	boolean checkModelPermission(Map<String, Object> dataMap);

    /**
     * The CUDid is passed explicitly rather than read from the dataMap.
     */
    EPDMDataResponse<Map<String, Object>> updateMult(long cudId, List<EPDMBatchParam> params);
}
