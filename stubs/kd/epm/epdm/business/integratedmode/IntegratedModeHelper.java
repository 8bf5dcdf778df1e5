// Plain stand-in of the union-model engine: convert, function environments and query of combined models.
package kd.epm.epdm.business.integratedmode;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.common.integratedmode.IMColumn;

public class IntegratedModeHelper {

    public static EPDMDataResponse<String> unionModelConvert(String json, String varcfg) {
        throw new UnsupportedOperationException();
    }

    public static EPDMDataResponse<Map<String, FuncEnv>> getFuncEnvMicroService(String dataModelId) {
        throw new UnsupportedOperationException();
    }

    public static EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(Long modelId, QFilter filter, int maxRows) {
        throw new UnsupportedOperationException();
    }

    public static List<Map<String, Object>> convert2Map(List<IMColumn> cols, List<JSONObject> rows) {
        throw new UnsupportedOperationException();
    }
}
