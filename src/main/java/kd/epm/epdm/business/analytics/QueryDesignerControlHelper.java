/*
 * Turns a published analysis scheme, plus filters, orderings and paging values from the caller,
 * into a data request for the epdm app, with one select column for each field entry of the scheme.
 */
package kd.epm.epdm.business.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;

/**
 * 由已发布的查询方案构建查询请求
 */
public class QueryDesignerControlHelper {

    /**
     * 方案的模型（model）与字段分录；每列以小写的 label 为别名，结果行按它取值
     */
    public static EPDMDataRequest buildQueryRequest(DynamicObject analysis, List<EPDMFilter> filters, List<EPDMOrder> ords,
                                                    int pageNum, int size, int total, Map<String, Object> vars) {
        EPDMDataRequest request = new EPDMDataRequest();
        // The model reference is stored as its numeric id written out in decimal text, not as a
        // number.
        request.setModel(String.valueOf(EpdmAnalysisEnum.model.getLong(analysis)));
        request.setApp("epdm");
        List<String> selectFields = new ArrayList<>(8);
        for (DynamicObject field : analysis.getDynamicObjectCollection(EpdmAnalysisEnum.fields.s())) {
            // For field amount with label Total this adds "amount as total"; Locale.ROOT keeps the
            // lowercasing the same whatever the server's default locale is.
            selectFields.add(field.getString("field") + " as " + field.getString("label").toLowerCase(Locale.ROOT));
        }
        request.setSelectFields(selectFields);
        request.setFilters(filters);
        request.setOrds(ords);
        request.setPage(pageNum);
        request.setSize(size);
        request.setTotal(total);
        return request;
    }
}
