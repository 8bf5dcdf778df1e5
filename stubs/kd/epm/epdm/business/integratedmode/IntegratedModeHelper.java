// Plain stand-in of the union-model engine: a combined model (epdm_dm, type DataComb) stacks the rows of its sources, given in its unionmodel JSON {"sources":[{"datamodel":id},{"bizmodel":id}]}.
package kd.epm.epdm.business.integratedmode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.integratedmode.IMColumn;

public class IntegratedModeHelper {

    private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)}");

    /** 以 varcfg 的变量值替换定义中的 ${变量}，答复各来源的函数环境 */
    public static EPDMDataResponse<String> unionModelConvert(String json, String varcfg) {
        EPDMDataResponse<String> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            JSONObject vars = varcfg == null || varcfg.isEmpty() ? new JSONObject() : JSON.parseObject(varcfg);
            Matcher m = VAR.matcher(json);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String value = vars.getString(m.group(1));
                if (value == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("变量%s未配置。", "IntegratedModeHelper_1", "epm-epdm-business"), m.group(1)));
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            m.appendTail(sb);
            response.setData(JSON.toJSONString(envs(JSON.parseObject(sb.toString()))));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    public static EPDMDataResponse<Map<String, FuncEnv>> getFuncEnvMicroService(String dataModelId) {
        EPDMDataResponse<Map<String, FuncEnv>> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            response.setData(envs(definition(D.l(dataModelId))));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /** 各来源的行依次叠加，取满足 filter 的前 maxRows 行 */
    public static EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(Long modelId, QFilter filter, int maxRows) {
        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            List<IMColumn> cols = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            List<JSONObject> rows = new ArrayList<>();
            for (FuncEnv env : envs(definition(modelId)).values()) {
                for (Map<String, Object> row : rows(env)) {
                    DynamicObject obj = new DynamicObject("imrow");
                    row.forEach(obj::set);
                    if (rows.size() < maxRows && (filter == null || filter.test(obj))) {
                        rows.add(new JSONObject(row));
                    }
                    row.keySet().stream().filter(seen::add).forEach(col -> cols.add(new IMColumn(col, env.number)));
                }
            }
            response.setData(new Tuple<>(cols, rows));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    public static List<Map<String, Object>> convert2Map(List<IMColumn> cols, List<JSONObject> rows) {
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>(cols.size() * 2);
            cols.forEach(col -> map.put(col.getNumber(), row.get(col.getNumber())));
            result.add(map);
        }
        return result;
    }

    private static JSONObject definition(Long modelId) {
        DynamicObject comb = QueryServiceHelper.queryOne("epdm_dm", "id,type,unionmodel", new QFilter[]{
                new QFilter("id", "=", modelId), new QFilter("type", "=", ResourceTypeEnum.DataComb.getNumber())});
        if (comb == null || comb.getString("unionmodel") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("融合模型%s不存在。", "IntegratedModeHelper_2", "epm-epdm-business"), modelId));
        }
        return JSON.parseObject(comb.getString("unionmodel"));
    }

    /** 来源编码 -> 函数环境 */
    private static Map<String, FuncEnv> envs(JSONObject definition) {
        Map<String, FuncEnv> envs = new LinkedHashMap<>(4);
        for (JSONObject source : definition.getJSONArray("sources").toJavaList(JSONObject.class)) {
            FuncEnv env = new FuncEnv();
            if (source.containsKey("datamodel")) {
                Long id = source.getLong("datamodel");
                DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,table", new QFilter[]{new QFilter("id", "=", id)});
                if (dm == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "IntegratedModeHelper_3", "epm-epdm-business"), id));
                }
                String link = EPDMConstant.getDatabaseLink(id);
                env.type = "datamodel";
                env.number = dm.getString("number");
                env.db = link == null ? EPDMConstant.getClickHouseLink() : link;
                env.table = dm.getString("table");
            } else {
                Long id = source.getLong("bizmodel");
                DynamicObject biz = QueryServiceHelper.queryOne("epbs_bizmodel", "id,model,cube", new QFilter[]{new QFilter("id", "=", id)});
                if (biz == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("业务模型%s不存在。", "IntegratedModeHelper_4", "epm-epdm-business"), id));
                }
                env.type = "bizmodel";
                env.number = biz.getString("cube");
                env.table = biz.getString("cube");
                env.model = biz.getLong("model");
            }
            envs.put(env.number, env);
        }
        return envs;
    }

    private static List<Map<String, Object>> rows(FuncEnv env) throws SQLException {
        if ("bizmodel".equals(env.type)) {
            return OlapServiceHelper.queryData(env.table, env.model, false, new MDDQueryParam());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = DB.getConnection(env.db);
             PreparedStatement ps = conn.prepareStatement("select * from \"" + env.table.toLowerCase().replace("\"", "\"\"") + "\"");
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(meta.getColumnCount() * 2);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
