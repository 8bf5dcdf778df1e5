/*
 * Exposes compute-job operations as service calls that take and return maps. Each call reads typed
 * values from the parameter map and builds an EPDMComputeRequest or passes a task id. It hands
 * that to JobServiceHelper or a RuleJobProcessor, then turns the EPDMComputeResponse into a map.
 */
package kd.epm.epdm.mservice.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.epbs.business.dataengine.StartHelper;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.business.rules.computing.RuleJobProcessor;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epdm.mservice.ComputeService;

@SDKMsService
public class ComputeServiceImpl implements ComputeService {

	@Override
	public Map<String, Object> create(Map<String, Object> params) {
		// Direct casts require each value to have exactly this type; a taskId sent as an Integer,
		// for example, throws ClassCastException. A missing key yields null.
		String json = (String) params.get("json");
		Long taskId = (Long) params.get("taskId");
		String sourceApp = (String) params.get("sourceApp");
		String jobType = (String) params.get("jobType");
		EPDMComputeResponse response = JobServiceHelper.get().create(new EPDMComputeRequest(json, jobType, taskId, sourceApp));
		return toResultMap(response);
	}

	@Override
	public Map<String, Object> submit(Map<String, Object> params) {
		Long taskId = (Long) params.get("taskId");
		Map<String, List<String>> trees = (Map<String, List<String>>) params.get("trees");
		EPDMComputeResponse response = JobServiceHelper.get().submit(taskId, trees, JobServiceHelper.get().getEnvParams(params));
		return toResultMap(response);
	}

	@Override
	public Map<String, Object> createAndSubmitRule(Map<String, Object> params) {
		String json = (String) params.get("json");
		String sourceApp = (String) params.get("sourceApp");
		String jobType = (String) params.get("jobType");
		// The value is read through its string form, so it may arrive as a number or a string.
		int ruleJobType = NumberUtil.toInt(String.valueOf(params.get("ruleJobType")));
		// Unlike create, this request carries no task id.
		RuleJobProcessor ruleJobProcessor =RuleJobProcessor.getInstance(ruleJobType,  new EPDMComputeRequest(json, jobType, null, sourceApp));
		EPDMComputeResponse response =ruleJobProcessor.process();
		return toResultMap(response);
	}

	/**
	 * Serializing to JSON and parsing back turns the response's properties into plain map entries.
	 */
	protected Map<String, Object> toResultMap(EPDMComputeResponse response) {
		return (Map<String, Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(response), Map.class);
	}
	
	@Override
	public Map<String, Object> testStart(Map<String, Object> params) {
		StartHelper.testStart();
		// Returns no result map, so callers receive null.
		return null;
	}
}
