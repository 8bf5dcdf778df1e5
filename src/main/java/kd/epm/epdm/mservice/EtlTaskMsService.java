package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.report.ReportShowParameter;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface EtlTaskMsService {
    /**
     * Submits a task from parameters; exeDIIntegrationBat then runs one batch from a serialized message.
     */
    void submitDITask(Map<String, Object> submitParam);

    void exeDIIntegrationBat(String mqMapStr);

    EPDMDataResponse<Object> runningEtlTask(Long taskId, List<Map<String, Object>> params);

    /**
     * Map form of runningEtlTask, with an extra remark argument.
     */
    EPDMDataResponse<Object> runningEtlTask2(Long taskId, Map<String, Object> params, String remark);

    EPDMDataResponse<Long> createEtlTask(Map<String, Object> params);

    /**
     * Builds the form parameter used to trace data back to its source.
     */
    EPDMDataResponse<ReportShowParameter> buildEPMDataTraceForm(Map<String,String> memberMap, String app, long modelId, long extModelId);
}
