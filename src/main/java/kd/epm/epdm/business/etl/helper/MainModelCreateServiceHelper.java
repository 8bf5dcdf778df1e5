package kd.epm.epdm.business.etl.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;

/**
 * 数据模型的创建、物理表及集成资源
 */
public class MainModelCreateServiceHelper {

    public static boolean exists(String number) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject getDataModel(String number) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject saveModel(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    public static void createTable(long modelId, String linkNumber, String dbRoute, Map<String, String> defValByField) {
        throw new UnsupportedOperationException();
    }

    public static String getTableNameSuffix() {
        throw new UnsupportedOperationException();
    }

    public static void updateDmPresetDataModelId(Long modelId, Long resId) {
        throw new UnsupportedOperationException();
    }

    public static void updateDmPresetDataByCk(DynamicObject dm, Long resId, String linkNumber) {
        throw new UnsupportedOperationException();
    }

    public static void updateIscAclTable(String table) {
        throw new UnsupportedOperationException();
    }

    public static void iscReverse(boolean isAdd, String tableName, Object name, DynamicObject catalog, String resType, String remark,
                                  DynamicObjectCollection presetFields, long mainId, boolean isTable, String appNum, long dataModelId) {
        throw new UnsupportedOperationException();
    }

    public static void updateModel(Long modelId, Object name, Long catalogId) {
        throw new UnsupportedOperationException();
    }

    public static int hasData(long modelId, String table, String linkNumber, String dbRoute) {
        throw new UnsupportedOperationException();
    }

    public static void saveDmPreset(DynamicObject dm, Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    public static void dropTable(String table, String linkNumber, String dbRoute) {
        throw new UnsupportedOperationException();
    }

    public static void createIndex(DDLWrapper ddlWrapper, DynamicObjectCollection fields, String table, AbsDataSource ds) {
        throw new UnsupportedOperationException();
    }
}
