package kd.epm.epdm.business.quota.helper;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

public class QuotaHelper {

    private static final QuotaHelper INSTANCE = new QuotaHelper();

    public static QuotaHelper get() {
        return INSTANCE;
    }

    public Pair<List<Map<String, Object>>, Map<String, String>> getCalculateRes(long quotaId) {
        throw new UnsupportedOperationException();
    }
}
