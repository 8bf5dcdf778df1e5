/*
 * Declares structure operations on a main model: create, add a field and delete a field. Each is
 * driven by a parameter map.
 */
package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface MainModelDDLService {
	
	EPDMDataResponse<Map<String, Object>> create(Map<String, Object> dataMap);
	
	EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> dataMap);
	
	EPDMDataResponse<String> delField(Map<String, Object> dataMap);
}
