// Base-library replacement (kd.epm.epbs): types of an epdm resource (epdm_dm.type).
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    DataTable("DataTable", "数据表"), DataStruct("DataStruct", "数据结构"), DataComb("DataComb", "融合模型");

    private final String number;

    private final String name;

    ResourceTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public static ResourceTypeEnum get(String number) {
        for (ResourceTypeEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
