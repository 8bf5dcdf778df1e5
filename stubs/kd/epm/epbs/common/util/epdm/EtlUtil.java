// Base-library replacement (kd.epm.epbs): primary keys of a data model.
package kd.epm.epbs.common.util.epdm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

public class EtlUtil {

    /**
     * 主键字段，按字段行顺序
     */
    public static List<String> getPkFields(DynamicObjectCollection presetRows) {
        List<String> pks = new ArrayList<>(4);
        for (DynamicObject row : presetRows) {
            if (D.x(EpdmDmPresetEnum.isprimary.getObject(row))) {
                pks.add(EpdmDmPresetEnum.field.getString(row));
            }
        }
        return pks;
    }

    /**
     * 主键字段值以 | 连接
     */
    public static String getSysPrimaryKey(List<String> pkFields, Map<String, Object> params) {
        if (pkFields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("模型没有主键字段。", "EtlUtil_1", "epm-epbs-common"));
        }
        StringJoiner key = new StringJoiner("|");
        pkFields.forEach(field -> key.add(D.s(params.get(field))));
        return key.toString();
    }
}
