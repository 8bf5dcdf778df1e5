// Base-library replacement (kd.epm.epbs): storage type of a data structure field.
package kd.epm.epbs.business.dataengine.enums.computing;

public enum FieldStorageTypeEnum {
    L;

    public boolean eq(String code) {
        return name().equals(code);
    }
}
