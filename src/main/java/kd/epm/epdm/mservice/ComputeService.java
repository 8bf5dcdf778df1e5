/*
 * Declares map-in, map-out operations for create, submit, combined create-and-submit and test
 * start, plus shared string constants such as "taskId" and "jobType".
 */
package kd.epm.epdm.mservice;

import java.util.Map;

public interface ComputeService {

    /**
     * Interface constants are implicitly public, static and final, so callers read them as
     * ComputeService.JSON without any instance.
     */
    String JSON = "json";

    String TASKID = "taskId";

    String SOURCEAPP ="sourceApp";

    String JOBTYPE = "jobType";

    String TREES = "trees";

    Map<String,Object> create(Map<String,Object> dataMap);

    Map<String,Object> submit(Map<String,Object> dataMap);

    Map<String,Object> createAndSubmitRule(Map<String,Object> dataMap);

    Map<String,Object> testStart(Map<String,Object> dataMap);


}
