// Plain stand-in of the balance compute scheduler: plan runs, per-org runs, tasks and logs.
package kd.epm.epdm.business.balance;

import java.util.Map;

public class BalanceComputeHelper {

    public static Map<String, Object> executePlan(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> queryPlanTask(String taskId) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> buildExecuteParams(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> executeOrg(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> queryLogs(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }
}
