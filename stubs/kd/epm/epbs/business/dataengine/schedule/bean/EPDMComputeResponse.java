// Base-library replacement (kd.epm.epbs): response of a compute job (read by callers as a map).
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.io.Serializable;

public class EPDMComputeResponse implements Serializable {
    private int code;
    private String message;
    private Long taskId;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
