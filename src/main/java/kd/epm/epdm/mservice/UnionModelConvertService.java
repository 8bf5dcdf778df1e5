package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface UnionModelConvertService {
	
	/**
	 * The model is passed as JSON text, with its variable config.
	 */
	EPDMDataResponse<String> unionModelConvert(String json,String varcfg);
	
	EPDMDataResponse<Map<String, FuncEnv>> getFuncEnv(String dataModelId);
}
