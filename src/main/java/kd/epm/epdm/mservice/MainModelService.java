package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface MainModelService {
    /**
     * Creates the main model from dataMap; save and modifyinfo change an existing one.
     */
    EPDMDataResponse<Map<String, Object>> create(Map<String, Object> dataMap);
    EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> dataMap);
    EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> dataMap);
    EPDMDataResponse<String> delField(Map<String, Object> dataMap);
    EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> dataMap);
    /**
     * Batch form of iscReverse, returning a list of ids.
     */
    EPDMDataResponse<List<Long>> iscReverseBatch(Map<String, Object> dataMap);
    /**
     * The model id or number is given separately from the dataMap.
     */
    String getSysPrimaryKey(String model,Map<String, Object> dataMap);
    EPDMDataResponse<String> modifyinfo(Map<String, Object> dataMap);

    /**
     * Builds the union model for one data model and business model.
     */
    EPDMDataResponse<Boolean> saveUnionModelFromEmr(Long dataModelId, Long bizModelId);

    EPDMDataResponse<Map<String, Object>> save(Map<String, Object> dataMap);
}
