// Base-library replacement (kd.epm.epbs): request of a compute job.
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.io.Serializable;

public class EPDMComputeRequest implements Serializable {
    private final String json;
    private final String jobType;
    private final Long taskId;
    private final String sourceApp;

    public EPDMComputeRequest(String json, String jobType, Long taskId, String sourceApp) {
        this.json = json;
        this.jobType = jobType;
        this.taskId = taskId;
        this.sourceApp = sourceApp;
    }

    public String getJson() {
        return json;
    }

    public String getJobType() {
        return jobType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getSourceApp() {
        return sourceApp;
    }
}
