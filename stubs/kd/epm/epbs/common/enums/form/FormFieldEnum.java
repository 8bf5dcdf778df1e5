// Base-library replacement (kd.epm.epbs): common reads of a form-field key enum.
package kd.epm.epbs.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.D;

public interface FormFieldEnum {

    String name();

    default String s() {
        return name();
    }

    default String getString(DynamicObject row) {
        return row.getString(s());
    }

    /**
     * 引用字段取其 id
     */
    default long getLong(DynamicObject row) {
        Object value = row.get(s());
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : D.l(value);
    }

    default Object getObject(DynamicObject row) {
        return row.get(s());
    }
}
