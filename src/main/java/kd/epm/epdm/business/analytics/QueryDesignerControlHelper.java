package kd.epm.epdm.business.analytics;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMOrder;

/**
 * 由已发布的查询方案构建查询请求
 */
public class QueryDesignerControlHelper {

    public static EPDMDataRequest buildQueryRequest(DynamicObject analysis, List<EPDMFilter> filters, List<EPDMOrder> ords,
                                                    int pageNum, int size, int total, Map<String, Object> vars) {
        throw new UnsupportedOperationException();
    }
}
