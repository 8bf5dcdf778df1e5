/*
 * Balance computation service whose five methods each pass their argument unchanged to a static
 * method of BalanceComputeHelper and return its map as is. execute calls executePlan, queryTask
 * calls queryPlanTask, and the other three call helpers of the same name. No state is held, so all
 * behaviour lives in that helper.
 */
package kd.epm.epml.mservice.impl;

import java.util.Map;

import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epml.mservice.BalanceComputeService;

@SDKMsService
public class BalanceComputeServiceImpl implements BalanceComputeService {
    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        return BalanceComputeHelper.executePlan(params);
    }

    @Override
    public Map<String, Object> queryTask(String taskId) {
        return BalanceComputeHelper.queryPlanTask(taskId);
    }

    @Override
    public Map<String, Object> buildExecuteParams(Map<String, Object> params) {
        return BalanceComputeHelper.buildExecuteParams(params);
    }
    @Override
    public Map<String, Object> executeOrg(Map<String, Object> params) {
        return BalanceComputeHelper.executeOrg(params);
    }
    @Override
    public Map<String, Object> queryLogs(Map<String, Object> params){
        return BalanceComputeHelper.queryLogs(params);
    }
}
