/*
 * Reads a data model quota by building one request from the stored definition and calling the data
 * model query service page by page until the last page, adding each page's rows to a single list.
 * The instance is a shared singleton with no state of its own.
 */
package kd.epm.epdm.business.quota.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.business.quota.model.DmQuotaDetail;

/**
 * 数据模型指标取数：经数据模型查询服务逐页读出满足条件的行
 */
public class QuotaDmQueryService {

    private static final QuotaDmQueryService INSTANCE = new QuotaDmQueryService();

    private static final int PAGE_SIZE = 1000;

    public static QuotaDmQueryService get() {
        return INSTANCE;
    }

    /**
     * Parses the stored definition JSON into model, fields and filters.
     */
    public DmQuotaDetail getQuotaDetail(String detailJson) {
        return JSON.parseObject(detailJson, DmQuotaDetail.class);
    }

    public List<Map<String, Object>> queryData(DmQuotaDetail detail) {
        EPDMDataRequest request = new EPDMDataRequest();
        request.setModel(detail.getModel());
        request.setApp("epdm");
        request.setSelectFields(detail.getFields());
        request.setFilters(detail.getFilters());
        // Each call asks for at most 1000 rows; the loop below gathers all pages.
        request.setSize(PAGE_SIZE);
        List<Map<String, Object>> rows = new ArrayList<>();
        int page = 1;
        // The page number is advanced right after it is set, so the loop condition compares the
        // next page with lastPage, e.g. a lastPage of 3 gives calls for pages 1, 2 and 3.
        do {
            request.setPage(page++);
            EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper
                    .invokeBizService("epm", "epdm", "DataModelService", "getQueryStatus", request);
            // Any code other than 200 throws with the service's message, and rows from earlier
            // pages are discarded.
            if (response.getCode() != 200) {
                throw new KDBizException(response.getMessage());
            }
            rows.addAll(response.getData());
        } while (page <= request.getLastPage());
        return rows;
    }
}
