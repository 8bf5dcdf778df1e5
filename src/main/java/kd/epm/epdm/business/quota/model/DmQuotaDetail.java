/*
 * Bean parsed from a data model quota's stored definition and copied field by field into the data
 * model query request.
 */
package kd.epm.epdm.business.quota.model;

import java.util.List;

import kd.epm.epbs.business.mservice.EPDMFilter;

/**
 * 数据模型指标的取数定义（epdm_quota.detail）：模型编码或ID、查询字段、过滤条件
 */
public class DmQuotaDetail {

    /**
     * Kept as a string, so it is passed to the request unchanged.
     */
    private String model;

    private List<String> fields;

    /**
     * Passed to the query request as they stand, without checking.
     */
    private List<EPDMFilter> filters;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }
}
