package kd.epm.epdm.common.enums.form;

/**
 * 查询方案表单字段，键即枚举名
 */
public enum EpdmAnalysisEnum {

    isdeploy,
    fields;

    public static String getFormId() {
        return "epdm_analysis";
    }

    public String s() {
        return name();
    }
}
