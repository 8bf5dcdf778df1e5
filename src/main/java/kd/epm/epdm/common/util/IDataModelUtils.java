/*
 * Sets properties of a dynamic object, resolving reference properties from an id or number to a
 * loaded record. A list value fills a multi-select property row by row, a scalar on a known
 * reference property is looked up, and every other value is set unchanged.
 */
package kd.epm.epdm.common.util;

import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IDataModelUtils {

    /** 基础资料属性及其实体 */
    private static final Map<String, String> REF_ENTITIES = ImmutableMap.<String, String>builder()
            .put("linksrc", "epbs_dblink").put("linktar", "epbs_dblink")
            .put("datamodesrc", "epdm_dm").put("datamodetar", "epdm_dm")
            .put("modeltar", "epbs_model").put("vars_basedata", "epdm_etl_var").build();

    /**
     * 属性设值：基础资料按id或编码取数据，多选基础资料（值为列表）生成fbasedataid分录
     */
    public static void setValue(DynamicObject obj, String prop, Object value) {
        String entity = REF_ENTITIES.get(prop);
        // A list takes this branch for any property, with each item looked up under that
        // property's entity.
        if (value instanceof List) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop);
            for (Object item : (List<?>) value) {
                // Each item gets a new row whose fbasedataid holds the loaded record; rows already
                // in the collection are kept.
                rows.addNew().set("fbasedataid", loadRef(entity, item));
            }
        } else if (entity != null && value != null && !(value instanceof DynamicObject)) {
            obj.set(prop, loadRef(entity, value));
        } else {
            obj.set(prop, value);
        }
    }

    private static DynamicObject loadRef(String entity, Object value) {
        // A number is looked up by id and anything else by number, e.g. 6603 matches id 6603 while
        // "i6link" matches number i6link; no match sets null.
        String key = value instanceof Number ? "id" : "number";
        return QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{new QFilter(key, "=", value)});
    }
}
