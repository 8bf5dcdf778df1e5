package kd.epm.epdm.business.quota.helper;

import java.util.List;
import java.util.Map;

import kd.epm.epdm.business.quota.model.DmQuotaDetail;

public class QuotaDmQueryService {

    private static final QuotaDmQueryService INSTANCE = new QuotaDmQueryService();

    public static QuotaDmQueryService get() {
        return INSTANCE;
    }

    public DmQuotaDetail getQuotaDetail(String detailJson) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> queryData(DmQuotaDetail detail) {
        throw new UnsupportedOperationException();
    }
}
