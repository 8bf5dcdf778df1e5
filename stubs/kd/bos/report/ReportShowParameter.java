// Host platform stand-in (kd.bos): the parameters to open a report form.
package kd.bos.report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.bill.OperationStatus;
import kd.bos.form.OpenStyle;

public class ReportShowParameter implements JSONAware {

    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private OperationStatus status;
    private String formId;

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** As the host sends it to the client: form id, status and custom parameters. */
    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("formId", formId);
        json.put("status", status);
        json.put("customParams", customParams);
        return JSON.toJSONString(json);
    }
}
