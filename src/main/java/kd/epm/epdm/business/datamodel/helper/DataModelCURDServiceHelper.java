/*
 * Stores data-engine requests as tasks and carries out insert, update and delete requests on a
 * data model's physical table. validity resolves the model to a data source, a table name and that
 * table's lowercased column set. The create, update and delete methods build parameterized SQL
 * from that result, checking every column name against the set. execute runs all statements on one
 * connection inside one transaction and reports the total of affected rows. The nested
 * ValidityResult also turns a condition expression into a placeholder condition with its ordered
 * parameter values.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.BatchEntity;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmDataQueryTaskEnum;

/**
 * 数据模型增删改查任务
 */
public class DataModelCURDServiceHelper {

    /**
     * 增删改任务：与查询任务同一表单，params 为请求 JSON
     */
    public static long createCUDid(EPDMCUDRequest request) {
        // The action is uppercased with Locale.ROOT, so insert is stored as INSERT, and dates in
        // the request are written in date format in the JSON.
        return saveTask(request.getAction().toUpperCase(Locale.ROOT), request.getApp(), JSON.toJSONString(request, SerializerFeature.WriteDateUseDateFormat));
    }

    /**
     * 多个请求一个任务：params 为请求 JSON 数组，每个请求以 pkey 对应其数据
     */
    public static long createMultCUDid(List<EPDMCUDRequest> requests) {
        // Actions are uppercased, deduplicated and joined in first-seen order, so insert, INSERT,
        // delete give INSERT,DELETE; the app comes from the first request, so the list must not be
        // empty.
        String actions = requests.stream().map(r -> r.getAction().toUpperCase(Locale.ROOT)).distinct().collect(Collectors.joining(","));
        return saveTask(actions, requests.get(0).getApp(), JSON.toJSONString(requests, SerializerFeature.WriteDateUseDateFormat));
    }

    private static long saveTask(String action, String app, String params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(EpdmDataQueryTaskEnum.getFormId());
        // The id is generated here and set explicitly so it can be returned without reading the
        // saved task back.
        long id = GlobalIdUtil.genGlobalLongId();
        task.set(EpdmDataQueryTaskEnum.id.name(), id);
        task.set(EpdmDataQueryTaskEnum.number.name(), GlobalIdUtil.genStringId());
        // New tasks start at status 0; updateQueryTaskStatus changes it later.
        task.set(EpdmDataQueryTaskEnum.status.name(), "0");
        task.set(EpdmDataQueryTaskEnum.action.name(), action);
        task.set(EpdmDataQueryTaskEnum.app.name(), app);
        task.set(EpdmDataQueryTaskEnum.params.name(), params);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return id;
    }

    /**
     * 任务保存的请求：单个请求 JSON 或请求 JSON 数组
     */
    public static <T> List<T> toRequest(Long taskId, Class<T> cls) {
        String params = loadTask(taskId).getString(EpdmDataQueryTaskEnum.params.name());
        // A leading bracket after trimming selects array parsing; a single object is wrapped in a
        // modifiable list so both forms return the same shape.
        return params.trim().startsWith("[") ? JSON.parseArray(params, cls)
                : new ArrayList<>(Collections.singletonList(JSON.parseObject(params, cls)));
    }

    private static DynamicObject loadTask(Long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(EpdmDataQueryTaskEnum.getFormId(), new QFilter("id", "=", taskId).toArray());
        if (null == task) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务%s不存在或已过期。", "DataModelCURDServiceHelper_5", "epm-epml-business"), taskId));
        }
        return task;
    }

    /**
     * 模型（ID 或编码）、数据链接与物理表；表不存在时报错
     */
    public static ValidityResult validity(EPDMCUDRequest request) {
        String modelNumber = request.getModel();
        String from = null;
        DynamicObject model;
        // Numeric text is first tried as an epdm_dm id and then as an id of the data-model form,
        // whose stored table name is used later; other text is matched only against epdm_dm
        // numbers.
        if (StringUtils.isNumeric(modelNumber)) {
            QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
            model = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
            if (null == model) {
                model = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,type,table", new QFilter[]{qFilter});
                from = "epdm";
            }
        } else {
            model = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{new QFilter("number", "=", modelNumber)});
        }
        if (null == model) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DataModelCURDServiceHelper_2", "epm-epml-business"), modelNumber));
        }
        // An empty link or route in the request falls back to the model's database link and the
        // default route key.
        String linkNumber = StringUtils.isEmpty(request.getLink()) ? EPDMConstant.getDatabaseLink(model.getLong("id")) : request.getLink();
        String dbRoute = StringUtils.isEmpty(request.getDbRoute()) ? EPDMConstant.getDBRoute().getRouteKey() : request.getDbRoute();
        AbsDataSource ds = DbQueryUtils.getDataSource(MainModelServiceHelper.getLink(linkNumber), dbRoute);
        // The request is marked when the data source is Oracle.
        request.setOraLike(DBTypeEnum.ORACLE == ds.getType());
        String table = DbQueryUtils.lowTable("epdm".equals(from) ? EpdmDatamodelEnum.table.getString(model) : ModelUtils.getTableFormModel(model, ds));
        Set<String> columns = new HashSet<>();
        // The table name is bound as a parameter rather than spliced into the SQL, and the stored
        // name is lowercased before the comparison.
        try (Connection conn = ds.getConnection();
             PreparedStatement ps = conn.prepareStatement("select column_name from information_schema.columns where lower(table_name) = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column names are lowercased so that later checks ignore case.
                    columns.add(rs.getString(1).toLowerCase(Locale.ROOT));
                }
            }
        } catch (SQLException e) {
            // A database error is rethrown as CUD_1001 with the driver message and cause.
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, e.getMessage(), e);
        }
        // No columns means the table or view is not visible through this connection.
        if (columns.isEmpty()) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("%s表/视图在当前连接配置中不存在。", "DataModelCURDServiceHelper_3", "epm-epml-business"), table));
        }
        return new ValidityResult(table, ds, columns);
    }

    /**
     * 每个 BatchEntity 一个批次，在一个事务中执行
     */
    public static Map<String, Object> updateMutl(EPDMCUDRequest request, List<BatchEntity> batches) {
        // Validation here only supplies the data source; the given SQL batches run unchanged.
        return execute(validity(request).ds, batches);
    }

    public static Map<String, Object> create(EPDMCUDRequest request, Long cudId, List<Map<String, Object>> rows) {
        ValidityResult result = validity(request);
        Map<String, BatchEntity> batchMap = new LinkedHashMap<>(4);
        for (Map<String, Object> row : rows) {
            // Every key of every row is checked before anything runs, so one unknown key fails the
            // whole request.
            List<String> fields = result.columns(row.keySet());
            String sql = "INSERT INTO " + result.getTable() + "(" + String.join(",", fields) + ") VALUES(" + D.joinAsk(fields.size()) + ")";
            // Rows with the same keys in the same order share one statement and batch: rows {a,b},
            // {a,b}, {a} give two statements, the first with two parameter sets, run in first-seen
            // order.
            batchMap.computeIfAbsent(sql, BatchEntity::new).getVars().add(row.values().toArray());
        }
        return execute(result.ds, new ArrayList<>(batchMap.values()));
    }

    public static Map<String, Object> update(EPDMCUDRequest request, Long cudId, Map<String, Object> row) {
        ValidityResult result = validity(request);
        EpdmWhere where = request.where();
        List<Object> vars = new ArrayList<>(row.values());
        vars.addAll(Arrays.asList(where.getVars()));
        // For row {amt, flag} and condition id = ? this builds UPDATE t SET amt=?,flag=? WHERE id
        // = ?; columns and values come from the same map in the same order, and row values precede
        // condition values to match the placeholders.
        BatchEntity batch = new BatchEntity("UPDATE " + result.getTable() + " SET " + String.join("=?,", result.columns(row.keySet())) + "=?" + whereSql(where));
        batch.getVars().add(vars.toArray());
        return execute(result.ds, Collections.singletonList(batch));
    }

    public static Map<String, Object> delete(EPDMCUDRequest request, Long cudId) {
        ValidityResult result = validity(request);
        EpdmWhere where = request.where();
        BatchEntity batch = new BatchEntity("DELETE FROM " + result.getTable() + whereSql(where));
        // The condition's values form the single parameter set.
        batch.getVars().add(where.getVars());
        return execute(result.ds, Collections.singletonList(batch));
    }

    private static String whereSql(EpdmWhere where) {
        // A blank condition adds no WHERE clause, so the update or delete then covers every row of
        // the table.
        return StringUtils.isEmpty(where.getCondition()) ? "" : " WHERE " + where.getCondition();
    }

    /**
     * 返回影响的行数 count
     */
    private static Map<String, Object> execute(AbsDataSource ds, List<BatchEntity> batches) {
        int count = 0;
        try (Connection conn = ds.getConnection()) {
            // Autocommit is off so that all batches commit together or roll back together.
            conn.setAutoCommit(false);
            try {
                for (BatchEntity batch : batches) {
                    try (PreparedStatement ps = conn.prepareStatement(batch.getSql())) {
                        for (Object[] vars : batch.getVars()) {
                            for (int i = 0; i < vars.length; i++) {
                                // JDBC parameters are 1-based, so array index i binds placeholder
                                // i+1.
                                ps.setObject(i + 1, vars[i]);
                            }
                            ps.addBatch();
                        }
                        for (int n : ps.executeBatch()) {
                            // Negative counts such as the driver's SUCCESS_NO_INFO add nothing;
                            // three parameter sets that each change one row add 3.
                            count += Math.max(n, 0);
                        }
                    }
                }
                conn.commit();
            } catch (SQLException e) {
                // Any SQL failure undoes every batch already run on this connection before the
                // error is wrapped below.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, e.getMessage(), e);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("count", count);
        return data;
    }

    /**
     * 查询任务还有下一页（状态 1）时保存下一页的请求，再次 queryData 即取下一页；任务不存在时无可记录
     */
    public static void updateQueryTaskStatus(Long taskId, String status, EPDMDataRequest request, boolean isQuery) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(EpdmDataQueryTaskEnum.getFormId(), new QFilter("id", "=", taskId).toArray());
        if (null == task) {
            return;
        }
        task.set(EpdmDataQueryTaskEnum.status.name(), status);
        if (isQuery && null != request) {
            if ("1".equals(status)) {
                // The request itself is changed: page 3 becomes 4, and a page of 0 or less is
                // taken as 1, so it becomes 2.
                request.setPage(Math.max(request.getPage(), 1) + 1);
            }
            task.set(EpdmDataQueryTaskEnum.page.name(), request.getPage());
            // Saving the re-serialized request lets toRequest return the request for the next
            // page; for other statuses the page is stored unchanged.
            task.set(EpdmDataQueryTaskEnum.params.name(), JSON.toJSONString(request, SerializerFeature.WriteDateUseDateFormat));
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * 请求校验结果
     */
    public static class ValidityResult {

        /**
         * Alternatives are tried in order: quoted string with doubled quotes as escapes,
         * optionally signed number, identifier, then operator; two-character operators come first
         * so that >= is not split into > and =.
         */
        private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_]\\w*)|(<>|!=|<=|>=|[=<>(),?]))");

        /**
         * Words in this list pass through lowercased; any other word must be a table column.
         */
        private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "between");

        private final String table;

        private final AbsDataSource ds;

        private final Set<String> columns;

        public ValidityResult(String table, AbsDataSource ds, Set<String> columns) {
            this.table = table;
            this.ds = ds;
            this.columns = columns;
        }

        public String getTable() {
            return table;
        }

        /**
         * 数据的键须为表的列，返回小写列名
         */
        public List<String> columns(Set<String> keys) {
            List<String> fields = new ArrayList<>(keys.size());
            for (String key : keys) {
                String field = key.toLowerCase(Locale.ROOT);
                // The first unknown key fails the request, and the message reports the key as
                // given.
                if (!columns.contains(field)) {
                    throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("字段%1$s在表%2$s中不存在。", "DataModelCURDServiceHelper_4", "epm-epml-business"), key, table));
                }
                // Key AMOUNT is returned as amount, in the iteration order of keys.
                fields.add(field);
            }
            return fields;
        }

        /**
         * 条件表达式：词须为表的列或关键字，常量与 ? 按出现顺序成为参数（? 取 vars 的值），返回 ? 条件与参数值
         */
        public EpdmWhere where(String express, Object[] vars) {
            String text = express.trim();
            StringJoiner condition = new StringJoiner(" ");
            List<Object> values = new ArrayList<>();
            Matcher m = TOKEN.matcher(text);
            int end = 0, k = 0;
            // Each token must start exactly where the previous one ended, so an unmatched
            // character stops the loop and triggers the error below.
            while (end < text.length() && m.find(end) && m.start() == end) {
                end = m.end();
                if (null != m.group(1)) {
                    // Quotes are removed and doubled quotes undone, so 'A''B' becomes the value
                    // A'B.
                    values.add(m.group(1).substring(1, m.group(1).length() - 1).replace("''", "'"));
                    condition.add("?");
                } else if (null != m.group(2)) {
                    // Numeric constants become BigDecimal parameters.
                    values.add(new BigDecimal(m.group(2)));
                    condition.add("?");
                } else if (null != m.group(3)) {
                    String word = m.group(3).toLowerCase(Locale.ROOT);
                    // Identifiers are lowercased, so status and STATUS both become status.
                    condition.add(KEYWORDS.contains(word) ? word : columns(Collections.singleton(word)).get(0));
                } else {
                    // A ? beyond the end of vars, or with vars null, adds no value but still stays
                    // in the condition.
                    if ("?".equals(m.group(4)) && null != vars && k < vars.length) {
                        values.add(vars[k++]);
                    }
                    // Tokens are rejoined with single spaces, so a>=1 becomes a >= ?.
                    condition.add(m.group(4));
                }
            }
            if (end < text.length()) {
                throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("条件表达式%s不正确。", "DataModelCURDServiceHelper_8", "epm-epml-business"), express));
            }
            // status = 'x' and amt >= -5 and org = ? with vars [7] gives status = ? and amt >= ?
            // and org = ? with values x, -5 and 7; blank input gives an empty condition.
            return new EpdmWhere(condition.toString(), values.toArray());
        }
    }
}
