/*
 * Carries the settings of one integration run as values fixed in the constructor. These are the
 * model, business model and scheme as id-and-number pairs, the org, year, period and other member
 * maps, the application and the batch number. The only part that changes later is a map of custom
 * parameters, written with putCustomParam and read back with getCustomParam.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * 集成上下文：模型、业务模型、方案（id,编码）、维度成员、应用、批次及自定义参数
 */
public class DIIntegrateContext {

    private final Pair<Long, String> model;

    private final Pair<Long, String> busModel;

    private final Pair<Long, String> scheme;

    /**
     * The member maps are stored as given, not copied, so later changes to a caller's map show
     * through the getters.
     */
    private final Map<String, List<String>> org;

    private final Map<String, List<String>> year;

    private final Map<String, List<String>> period;

    private final Map<String, List<String>> otherDim;

    private final String app;

    private final String batNo;

    /**
     * Starts empty with capacity 8; putting a key again replaces the earlier value, and a key
     * never put reads back as null.
     */
    private final Map<String, Object> customParams = new HashMap<>(8);

    public DIIntegrateContext(Pair<Long, String> model, Pair<Long, String> busModel, Pair<Long, String> scheme,
                              Map<String, List<String>> org, Map<String, List<String>> year, Map<String, List<String>> period,
                              Map<String, List<String>> otherDim, String app, String batNo) {
        this.model = model;
        this.busModel = busModel;
        this.scheme = scheme;
        this.org = org;
        this.year = year;
        this.period = period;
        this.otherDim = otherDim;
        this.app = app;
        this.batNo = batNo;
    }

    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getBusModel() {
        return busModel;
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public Map<String, List<String>> getOrg() {
        return org;
    }

    public Map<String, List<String>> getYear() {
        return year;
    }

    public Map<String, List<String>> getPeriod() {
        return period;
    }

    public String getApp() {
        return app;
    }

    public String getBatNo() {
        return batNo;
    }
}
