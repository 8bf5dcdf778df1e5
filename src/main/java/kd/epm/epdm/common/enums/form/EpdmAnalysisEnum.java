/*
 * Field keys of the query scheme form, with the form id the keys belong to.
 */
package kd.epm.epdm.common.enums.form;

import kd.epm.epbs.common.enums.form.FormFieldEnum;

/**
 * 查询方案表单字段，键即枚举名：model 所查的资源模型，fields 列分录（field、label、datatype）
 */
public enum EpdmAnalysisEnum implements FormFieldEnum {

    model,
    isdeploy,
    fields;

    /**
     * Form id used together with these keys.
     */
    public static String getFormId() {
        return "epdm_analysis";
    }
}
