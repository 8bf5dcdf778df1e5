/*
 * Serializable, mutable carrier for an integration task, with a getter and setter for each field
 * and no logic. It holds the same kinds of data as DIIntegrateContext: model, business model and
 * scheme pairs, batch number, application and member maps. Unlike that class, it names the extra
 * dimensions otherTarDim and lets every field change after creation.
 */
package kd.epm.epdm.business.di.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * 集成任务：模型、业务模型、方案（id,编码）、批次、应用及各维度成员
 */
public class IntegrateEntity implements Serializable {

    /**
     * A fixed serial version keeps earlier serialized instances readable. Serializing an instance
     * also needs the Pair and map values it holds to be serializable.
     */
    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;

    private Pair<Long, String> busModel;

    private Pair<Long, String> scheme;

    private String batNo;

    private String app;

    private Map<String, List<String>> org;

    private Map<String, List<String>> year;

    private Map<String, List<String>> period;

    private Map<String, List<String>> otherTarDim;

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getBusModel() {
        return busModel;
    }

    public void setBusModel(Pair<Long, String> busModel) {
        this.busModel = busModel;
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public void setScheme(Pair<Long, String> scheme) {
        this.scheme = scheme;
    }

    public String getBatNo() {
        return batNo;
    }

    public void setBatNo(String batNo) {
        this.batNo = batNo;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Map<String, List<String>> getOrg() {
        return org;
    }

    public void setOrg(Map<String, List<String>> org) {
        this.org = org;
    }

    public Map<String, List<String>> getYear() {
        return year;
    }

    public void setYear(Map<String, List<String>> year) {
        this.year = year;
    }

    public Map<String, List<String>> getPeriod() {
        return period;
    }

    public void setPeriod(Map<String, List<String>> period) {
        this.period = period;
    }

    public Map<String, List<String>> getOtherTarDim() {
        return otherTarDim;
    }

    public void setOtherTarDim(Map<String, List<String>> otherTarDim) {
        this.otherTarDim = otherTarDim;
    }
}
