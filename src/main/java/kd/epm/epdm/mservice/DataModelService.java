/*
 * Declares query operations: a map-based query returning a plain map, request-based calls for a
 * query id, its status and a row count, data lookup by query id, and a paged lookup by analysis
 * and user. queryCount alone declares SQLException.
 */
package kd.epm.epdm.mservice;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.vo.QueryResultVo;

public interface DataModelService {

	 Map<String, Object> query(Map<String, Object> dataMap);
	 EPDMDataResponse<List<Map<String, Object>>> queryData(long queryId);
	 
	 EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request);
     EPDMDataResponse<List<Map<String, Object>>> getQueryStatus(EPDMDataRequest request);
     int queryCount(EPDMDataRequest dataRequest) throws SQLException;

	/**
	 * Pages the result by pageNum and size.
	 */
	QueryResultVo queryByAnalysisId(Long analysisId, Long userId, int pageNum, int size);
}
