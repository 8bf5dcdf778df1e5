package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface UnionModelConvertService {
	
	/**
	 * Ids are passed as strings here, not longs.
	 */
	EPDMDataResponse<String> unionModelConvert(String modelId,String modelNumberId);
	
	EPDMDataResponse<Map<String, FuncEnv>> getFuncEnv(String type);
}
