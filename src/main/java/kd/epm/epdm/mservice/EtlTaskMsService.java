package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.report.ReportShowParameter;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface EtlTaskMsService {
    /**
     * Submits a task from parameters; exeDIIntegrationBat then runs a task by its id.
     */
    void submitDITask(Map<String, Object> submitParam);

    void exeDIIntegrationBat(String taskId);

    EPDMDataResponse<Object> runningEtlTask(Long modelNumberId, List<Map<String, Object>> taskInfoMapList);

    /**
     * Single-task form of runningEtlTask, with an extra web argument.
     */
    EPDMDataResponse<Object> runningEtlTask2(Long modelNumberId, Map<String, Object> tsak, String web);

    EPDMDataResponse<Long> createEtlTask(Map<String, Object> taskJson);

    /**
     * Builds the form parameter used to trace data back to its source.
     */
    EPDMDataResponse<ReportShowParameter> buildEPMDataTraceForm(Map<String,String> sourceOutInfoMap, String modelSchema, long modelId, long modelNumberId);
}
