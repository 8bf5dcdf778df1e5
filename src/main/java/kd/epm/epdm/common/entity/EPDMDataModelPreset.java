/*
 * Immutable pair of a preset field name and its data type.
 */
package kd.epm.epdm.common.entity;

/**
 * 数据模型预置字段
 */
public class EPDMDataModelPreset {

    private final String field;

    private final String datatype;

    public EPDMDataModelPreset(String field, String datatype) {
        this.field = field;
        this.datatype = datatype;
    }

    public String getField() {
        return field;
    }

    public String getDatatype() {
        return datatype;
    }
}
