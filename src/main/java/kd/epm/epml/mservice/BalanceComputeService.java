/*
 * Contract for balance computation: executing a plan or an organization, building execution
 * parameters, querying a task by id and querying logs, all through string-keyed maps.
 */
package kd.epm.epml.mservice;

import java.util.Map;

public interface BalanceComputeService{
    public Map<String,Object> execute(Map<String,Object> params);
    public Map<String,Object> queryTask(String taskId);

    Map<String,Object> buildExecuteParams(Map<String, Object> params);

    public Map<String,Object> executeOrg(Map<String, Object> params);

    public Map<String,Object> queryLogs(Map<String, Object> params);
}
