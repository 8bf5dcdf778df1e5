package kd.epm.epdm.mservice;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.vo.QueryResultVo;

public interface DataModelService {

	 Map<String, Object> query(Map<String, Object> dataMap);
	 EPDMDataResponse<List<Map<String, Object>>> queryData(long inputParams);
	 
	 EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest dmCubeRequest);
     EPDMDataResponse<List<Map<String, Object>>> getQueryStatus(EPDMDataRequest dmCubeRequest);
     /**
      * Unlike the other queries this surfaces SQLException directly to the caller.
      */
     int queryCount(EPDMDataRequest dataRequest) throws SQLException;

	/**
	 * Pages the result by current page and pageSize.
	 */
	QueryResultVo queryByAnalysisId(Long modelNumberId, Long analysisId, int current, int pageSize);
}
