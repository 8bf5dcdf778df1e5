// Base-library replacement (kd.epm.epbs): context of a data permission check (entity, type, custom params, handler).
package kd.epm.epbs.business.permission.data.context;

import java.util.Map;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizTreeListPermContext {
    private final String bizNum;
    private final DataPermTypeEnum permType;
    private Map<String, String> customParam;
    private Object handler;

    public BizTreeListPermContext(String bizNum, DataPermTypeEnum permType) {
        this.bizNum = bizNum;
        this.permType = permType;
    }

    public String getBizNum() {
        return bizNum;
    }

    public DataPermTypeEnum getPermType() {
        return permType;
    }

    public Map<String, String> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, String> customParam) {
        this.customParam = customParam;
    }

    public Object getHandler() {
        return handler;
    }

    public void setHandler(Object handler) {
        this.handler = handler;
    }
}
