package kd.epm.epdm.business.quota.helper;

import java.util.List;
import java.util.Map;

import kd.epm.epdm.business.quota.model.OlapDetail;

public class QuotaOlapQueryService {

    private static final QuotaOlapQueryService INSTANCE = new QuotaOlapQueryService();

    public static QuotaOlapQueryService get() {
        return INSTANCE;
    }

    public OlapDetail getQuotaDetail(String detailJson) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> queryData(OlapDetail detail) {
        throw new UnsupportedOperationException();
    }
}
