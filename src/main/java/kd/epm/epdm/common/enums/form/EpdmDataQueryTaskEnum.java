/*
 * Field keys of the data query task form, with the form id they belong to.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 数据查询/增删改任务表单字段，键即枚举名
 */
public enum EpdmDataQueryTaskEnum {

    id,
    number,
    status,
    action,
    app,
    params,
    page,
    createtime;

    public static String getFormId() {
        return "epdm_dataquerytask";
    }

    /**
     * The property key is the constant's own name, e.g. createtime.
     */
    public String s() {
        return name();
    }
}
