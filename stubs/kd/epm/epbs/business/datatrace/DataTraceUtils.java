// Base-library replacement (kd.epm.epbs): builds a data trace record from a rule's save info.
package kd.epm.epbs.business.datatrace;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public class DataTraceUtils {
    /**
     * 模型、业务模型、规则、操作人、时间，以及更新的字段与记录ID（JSON）
     */
    public static Map<String, Object> getTraceInfoParam(RdSaveComInfo info) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("model", info.getModelId());
        param.put("bizmodel", info.getBizModelId());
        param.put("rule", info.getRuleId());
        param.put("creator", RequestContext.get().getCurrUserId());
        param.put("createtime", new Date());
        param.put("content", JSON.toJSONString(info.getUpdateFieldMap()));
        return param;
    }
}
