/*
 * Provides a voucher service with two calls that write straight to the t_epm_voucher table through
 * EPDMConstant.getDBRoute(). batchAdd builds its column list from the data-model presets
 * registered for the voucher model, generates a new fid for each row and fills absent values with
 * type defaults before one batch insert. delete turns a field-to-value map into an equality
 * filter, counts the matching rows first, and issues the delete only when that count is at most
 * 10000. Both report through EPDMDataResponse: 200 with data on success, 400 with a message on
 * failure.
 */
package kd.epm.epdm.mservice.impl;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.mservice.VoucherCURDService;

import org.apache.http.HttpStatus;

@SDKMsService
public class VoucherCURDServiceImpl implements VoucherCURDService {
    /**
     * Primary-key column; it is always first in the insert column list and gets a generated id
     * instead of a caller value.
     */
    private final String FIELD_FID = "fid";

    /**
     * 凭证批量新增
     * @param params  每条凭证参数封装成Map,存放到List中 [rowno -> 1,orgnumber -> 2,...]
     */
    @Override
    public EPDMDataResponse<Object> batchAdd(List<Map<String, Object>> params) {
        // The column set comes from the presets of the voucher data model, not from the keys of
        // the incoming maps, so keys with no matching preset are ignored.
        Multimap<String, EPDMDataModelPreset> multimap = DataModelPresetHelper.queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", DataModelPresetEnum.T_EPM_VOUCHER.getNumber()));
        List<String> fieldList = new ArrayList<>(10);
        fieldList.add(FIELD_FID);
        multimap.values().forEach(p -> fieldList.add(p.getField()));
        // Maps a column name to its preset; getValue uses it to pick a default when a row has no
        // value for that column.
        Map<String,EPDMDataModelPreset> presetMap = new HashMap<>(16);
        multimap.values().forEach(p -> {
            presetMap.put(p.getField(),p);
        });


        StringJoiner selectFields = new StringJoiner(",");
        fieldList.forEach(f -> selectFields.add(f));

        StringBuilder sbf = new StringBuilder();
        sbf.append("insert into t_epm_voucher (");
        sbf.append(selectFields);
        sbf.append(") values (");
        // Adds one placeholder per column, and the next line removes the trailing comma; with
        // presets for columns fa and fb the result is insert into t_epm_voucher (fid,fa,fb) values
        // (?,?,?).
        fieldList.forEach(f -> sbf.append("?,"));
        sbf.deleteCharAt(sbf.length()-1);
        sbf.append(")");
        String sql = sbf.toString();

        List<Object[]> insertParams = new ArrayList<>(1000);
        for (Map<String, Object> map : params) {
            // Values follow fieldList order, so position i matches the i-th column and
            // placeholder.
            Object[] values = new Object[fieldList.size()];
            for (int i = 0; i < fieldList.size(); i++) {
                String field = fieldList.get(i);
                if (FIELD_FID.equals(field)) {
                    values[i] = ID.genLongId();
                }else{
                    values[i] = getValue(map.get(field),presetMap.get(field));
                }
            }
            insertParams.add(values);
        }

        DB.executeBatch(EPDMConstant.getDBRoute(), sql, insertParams);

        // Reports the number of input maps, not a count returned by the database.
        return returnSuccess(params.size());
    }

    /**
     * 凭证删除
     * @param param 删除条件，字段名 -> 值
     */
    @Override
    public EPDMDataResponse<Object> delete(Map<String, Object> param) {
        StringBuilder select = new StringBuilder();
        Object[] valueArray = new Object[param.size()];
        int i = 0;
        // The 1=1 lets every condition be appended with a leading and; with an empty map the count
        // covers the whole table.
        select.append("select count(1) cnt from t_epm_voucher where 1=1 ");
        for (Map.Entry<String, Object> k : param.entrySet()) {
            // 字段名直接拼入sql，只允许普通标识符
            if (k.getKey() == null || !k.getKey().matches("\\w+")) {
                return returnFail("invalid field " + k.getKey());
            }
            select.append(" and ").append(k.getKey()).append("=? ");
            valueArray[i] = k.getValue();
            i++;
        }
        try (DataSet dataSet = DB.queryDataSet(VoucherCURDServiceImpl.class.getSimpleName(), EPDMConstant.getDBRoute(), select.toString(), valueArray)) {
            if(dataSet.hasNext()){
                // Exactly 10000 matching rows is still allowed; 10001 or more is refused before
                // anything is deleted.
                if(dataSet.next().getInteger("cnt").compareTo(10000)>0){
                    return returnFail("delete record more than 10000");
                }
                // Reuses the same where clause and parameter array, so the delete targets the same
                // filter that was counted.
                String deleteSql = select.toString().replace("select count(1) cnt", "delete");
                boolean deleteResult = DB.execute(EPDMConstant.getDBRoute(), deleteSql, valueArray);
                if(deleteResult){
                    return returnSuccess("success");
                }else{
                    return returnFail("delete error");
                }
            }
        }
        return returnFail("delete error");
    }

    private EPDMDataResponse<Object> returnSuccess(Object data){
        EPDMDataResponse<Object> epdmDataResponse = new EPDMDataResponse<>(HttpStatus.SC_OK, "success");
        epdmDataResponse.setData(data);
        return epdmDataResponse;
    }

    private EPDMDataResponse<Object> returnFail(String message){
        return new EPDMDataResponse<>(HttpStatus.SC_BAD_REQUEST, message);
    }

    /**
     * A non-null value is returned unchanged, even an empty string; for null, integer, long and
     * decimal columns get Integer 0, boolean gets false, varchar gets an empty string, and any
     * other type stays null.
     */
    private Object getValue(Object mapValue,EPDMDataModelPreset preset){
        if(null != mapValue){
            return mapValue;
        }
        String dataType = preset.getDatatype();
        if("integer".equals(dataType) || "long".equals(dataType) || "decimal".equals(dataType)){
            return 0;
        }
        if("boolean".equals(dataType)){
            return false;
        }
        if("varchar".equals(dataType)){
            return "";
        }
        return null;
    }


}
