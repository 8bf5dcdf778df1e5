/*
 * Adds the model id and cube name to the Olap query parameter, so one parsed definition serves
 * both to find the cube and as the query parameter itself.
 */
package kd.epm.epdm.business.quota.model;

import kd.epm.epbs.business.mservice.bean.MDDQueryParam;

/**
 * 多维指标的取数定义（epdm_quota.detail）：体系、多维模型及其查询的列和成员
 */
public class OlapDetail extends MDDQueryParam {

    private Long model;

    private String cube;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }
}
