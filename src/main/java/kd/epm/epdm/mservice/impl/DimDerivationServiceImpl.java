/*
 * Applies dimension-derivation rules to rows of a data model and writes the derived value back.
 * derivationForRDS checks the params and builds an EPDMDataRequest from the scope filter. For
 * non-numeric targets set to update only empty values, it also adds an emptiness filter. queryData
 * resolves the model record and its data source, and getRows runs the select or count SQL, passing
 * each row to a handler. The handler gives each row to the first matching rule and groups row ids
 * by rule value. update (two DataModelCUDService calls) and doTraceLog are run in batches of 1000
 * and again for what is left after the query.
 */
package kd.epm.epdm.mservice.impl;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.DataTraceUtils;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMDimDerivationRule;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMRuleFilter;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.helper.DimDerivationHelper;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.ds.DBRowSetReaderHandler;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.rules.DerivationUpdateSetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.mservice.DimDerivationService;

/**
 * 维度推导
 */
@SDKMsService
public class DimDerivationServiceImpl implements DimDerivationService {
    private static final Log log = LogFactory.getLog(DimDerivationServiceImpl.class);
    @Override
    public EPDMDataResponse<List<Map<String,Object>>> derivationForRDS(EPDMDimDerivationRule scopeFilter, List<EPDMRuleFilter> ruleFilters, Map<String,Object> params){
        // The response starts as a 500 failure; only a successful queryData switches it to 200. A
        // validation error or an early return from queryData therefore leaves the failure code.
        EPDMDataResponse<List<Map<String,Object>>> response = new EPDMDataResponse<>(500, "ERROR");
        response.setData(new ArrayList<>(8));
        try {
            if (null == scopeFilter) {
                throw new KDBizException(ResManager.loadKDString("请设置数据范围。", "DimDerivationServiceImpl_1", "epm-epml-mservice"));
            }
            if (null == ruleFilters || ruleFilters.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请设置规则的条件范围。", "DimDerivationServiceImpl_2", "epm-epml-mservice"));
            }

            String fieldNumber = D.s(params.get("fieldNumber"));
            if (StringUtils.isEmpty(fieldNumber)) {
                throw new KDBizException(ResManager.loadKDString("目标维度/字段不能为空。", "DimDerivationServiceImpl_3", "epm-epml-mservice"));
            }
            // The physical column is "f" plus the lower-cased field number, e.g. fieldNumber
            // "Entity" gives column "fentity".
            String field = "f" + fieldNumber.toLowerCase(Locale.ROOT);

            long model = D.l(params.get("model"));
            if (IDUtils.isNull(model)) {
                throw new KDBizException(ResManager.loadKDString("模型ID不能为空。", "DimDerivationServiceImpl_4", "epm-epml-mservice"));
            }

            long bizModelId = D.l(params.get("bizmodel"));
            if (IDUtils.isNull(bizModelId)) {
                throw new KDBizException(ResManager.loadKDString("数据模型ID不能为空。", "DimDerivationServiceImpl_5", "epm-epml-mservice"));
            }

            long modelId = D.l(params.get("modelId"));
            if (IDUtils.isNull(modelId)) {
                throw new KDBizException(ResManager.loadKDString("体系ID不能为空。", "DimDerivationServiceImpl_6", "epm-epml-mservice"));
            }

            // ruleId has no null check and is only passed on to the trace log.
            long ruleId = D.l(params.get("ruleId"));

            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);

            if (bizModelDim == null) {
                throw new KDBizException(ResManager.loadKDString("目标字段设置无效，无法执行规则。", "DimDerivationServiceImpl_7", "epm-epml-mservice"));
            }

            // With isCount set, the request only counts matching rows and nothing is updated.
            boolean countOnly = D.x(params.get("isCount"));
            BizModelErDataTypeEnum dataType = BizModelErDataTypeEnum.getBizModelErTypeEnum(D.s(params.get("dataType")));
            DerivationUpdateSetEnum updateSet = DerivationUpdateSetEnum.getBy(D.s(params.get("updateSet")));

            EPDMDataRequest request = new EPDMDataRequest();
            request.setOraLike(false);
            request.setModel(model + "");
            if (StringUtils.isEmpty(D.s(params.get("app")))) {
                request.setApp("emr");
            } else {
                request.setApp(D.s(params.get("app")));
            }
            Long dimId = bizModelDim.getDimensionId();
            // Example: a text target with updateSet EMPTY and no dimension matches rows where the
            // column is null, " " or "". With a dimension, it matches null or the dimension's
            // none-member number.
            if (!dataType.isDigital() && updateSet == DerivationUpdateSetEnum.EMPTY) {
                //如果目标字段为非数值型的情况下且仅更新空值, 追加字段为空的条件
                EPDMFilter filter = new EPDMFilter(field, "is null", null);
                if (IDUtils.isNull(dimId)) {
                    filter.or(new EPDMFilter(field, "=", " "));
                    filter.or(new EPDMFilter(field, "=", ""));
                } else {
                    DimensionBean dimension = epbsModelCache.getDimensionById(dimId);
                    filter.or(new EPDMFilter(field, "=", dimension.getNoneMemberNumber()));
                }
                request.setFilters(Arrays.asList(scopeFilter.getFilter(), filter));
            } else {
                request.setFilters(Collections.singletonList(scopeFilter.getFilter()));
            }

            // The custom where text is appended to the text of the where built from the filters.
            if (null != scopeFilter.getCustomWhere()) {
                //自定义过滤条件
                EpdmWhere where = request.where();
                // A leading "where" keyword is detected case-insensitively after trimming and cut
                // off with substring(5). For example, " WHERE a=1" becomes "<filters> AND  a=1".
                if (scopeFilter.getCustomWhere().toLowerCase(Locale.ROOT).trim().startsWith("where")) {
                    request.setCustomWhere(where + " AND " + scopeFilter.getCustomWhere().trim().substring(5));
                } else {
                    request.setCustomWhere(where + " AND " + scopeFilter.getCustomWhere());
                }
            }

            if (countOnly) {
                queryData(request, response, true, null);
            } else {
                // Keyed by the rule's target value; each set holds the fid values of rows that
                // rule will write. Sets remove duplicate ids.
                Map<String, Set<Long>> updateMap = new HashMap<>(4);
                queryData(request, response, false, row -> {
                    // Rows that lack the target column are skipped and never updated.
                    if (!row.containsKey(field)) {
                        return;
                    }
                    for (EPDMRuleFilter rule : ruleFilters) {
                        // A rule is skipped when isIn returns true. The first rule for which it
                        // returns false claims the row, and the break below stops any later rules
                        // from seeing it.
                        boolean notIn = DimDerivationHelper.isIn(rule.getIns(), rule.getMeasureFilter(), rule.getCondition(), row, null);
                        if (notIn) {
                            continue;
                        }
                        if (!updateMap.containsKey(rule.getValue())) {
                            updateMap.put(rule.getValue(), new HashSet<>(8));
                        }
                        updateMap.get(rule.getValue()).add(D.l(row.get("fid")));
                        // A batch is written as soon as it reaches 1000 ids, which keeps the "fid
                        // in" list of each update bounded. The value then starts again with an
                        // empty set.
                        if (updateMap.get(rule.getValue()).size() >= 1000) {
                            update(field, rule.getValue(), dataType, model, updateMap.get(rule.getValue()));
                            doTraceLog(modelId, bizModelId, ruleId, field, updateMap.get(rule.getValue()));

                            Map<String, Object> updated = new HashMap<>(1);
                            updated.put(field + ":" + rule.getValue(), updateMap.get(rule.getValue()));
                            response.getData().add(updated);

                            updateMap.put(rule.getValue(), new HashSet<>(8));
                        }
                        break;
                    }
                });

                // After the query, every value whose set is not empty is written and reported.
                // These are the batches that never reached 1000.
                for (Map.Entry<String, Set<Long>> entry : updateMap.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        update(field, entry.getKey(), dataType, model, entry.getValue());
                        doTraceLog(modelId, bizModelId, ruleId, field, entry.getValue());

                        Map<String, Object> resData = new HashMap<>(1);
                        resData.put(field + ":" + entry.getKey(), entry.getValue());
                        response.getData().add(resData);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
            return response;
        }

    }
    /**
     * Writes one data-trace entry for the rule run, mapping the target column to the ids just
     * updated.
     */
    private void doTraceLog(long modelId, long bizModelId, long ruleId, String field, Set<Long> value) {
        RdSaveComInfo rdSaveComInfo = DimDerivationHelper.getSimpleRdSaveComInfo(modelId, bizModelId, ruleId);
        rdSaveComInfo.setUpdateFieldMap(Collections.singletonMap(field, value));
        DataTraceHelper.logDataTrace(Collections.singletonList(DataTraceUtils.getTraceInfoParam(rdSaveComInfo)));
    }

    /**
     * Two-step remote update: createCUDid registers an update action on rows whose fid is in ids
     * and returns a CUDid. The update call then applies one row of values under that CUDid. A null
     * response, a non-200 code or missing data throws a KDBizException.
     */
    protected void update(String field, String value, BizModelErDataTypeEnum dataType, long dataModelId, Set<Long> ids) {
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setOraLike(false);
        request.setModel(dataModelId + "");
        request.setApp("emr");
        request.setAction("U");
        EPDMFilter filter = new EPDMFilter("fid", "in", ids);
        request.setFilters(Collections.singletonList(filter));

        EpdmWhere where = request.where();
        // The where clause for the id filter is logged before the remote calls.
        log.info(where.printString());


        EPDMDataResponse<Map<String, Object>> res = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelCUDService", "createCUDid", new Object[]{request});
        if (null == res) {
            throw new KDBizException("createCUDid Error.");
        }
        if (res.getCode() != 200) {
            throw new KDBizException(res.getMessage());
        }
        if (null != res.getData()) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("CUDid", res.getData().get("CUDid"));

            Map<String, Object> row = new HashMap<>();
            // The rule value is converted to the column type: numeric types use BigDecimal, e.g.
            // "12.50", and dates use D.toDate. Anything else is written as the raw string. A
            // non-numeric value for a numeric column throws NumberFormatException.
            if (dataType.isDigital()) {
                row.put(field, new BigDecimal(value));
            } else if (dataType.isDate()) {
                row.put(field, D.toDate(value));
            } else {
                row.put(field, value);
            }

            params.put("row", row);

            res = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelCUDService", "update", new Object[]{params});
            if (null == res) {
                throw new KDBizException("createCUDid Error.");
            }
            if (res.getCode() != 200) {
                throw new KDBizException(res.getMessage());
            }
        } else {
            throw new KDBizException("createCUDid Error.");
        }
    }

    /**
     * Resolves the model record and its data source, then puts the rows from getRows into the
     * response. Each failure it detects sets a message and returns with the code left unchanged.
     */
    private void queryData(EPDMDataRequest request, EPDMDataResponse<List<Map<String, Object>>> response, boolean countOnly, DBRowSetReaderHandler handler) throws SQLException {
        String modelNumber = request.getModel();
        String from = null;
        DynamicObject modelObject;
        // A numeric model is looked up by id in epdm_dm first, then in the EpdmDatamodelEnum form.
        // Only that second case sets from to "epdm", which tells getRows where to find the table.
        // A non-numeric value is looked up by number in epdm_dm only.
        if (StringUtils.isNumeric(modelNumber)) {
            QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
            modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
            if (null == modelObject) {
                modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,type", new QFilter[]{qFilter});
                from = "epdm";
            }
        } else {
            QFilter qFilter = new QFilter("number", "=", modelNumber);
            modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
        }

        if (modelObject == null) {
            response.setMessage(String.format(ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DimDerivationServiceImpl_8", "epm-epml-mservice"), modelNumber));
            return;
        }

        DBRoute defDbRoute = EPDMConstant.getDBRoute();
        // An unset link defaults to the model's configured database link, and an unset route
        // defaults to the EPDM default route.
        String linkNumber = request.getLink();
        if (StringUtils.isEmpty(linkNumber)) {
            linkNumber = EPDMConstant.getDatabaseLink(modelObject.getLong("id"));
        }
        String dbRoute = request.getDbRoute();
        if (StringUtils.isEmpty(dbRoute)) {
            dbRoute = defDbRoute.getRouteKey();
        }
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds) {
            response.setMessage(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "DimDerivationServiceImpl_9", "epm-epml-mservice"), cfg.get("name"), cfg.get("number")));
            return;
        }

        // Oracle-style matching is switched on only when the data source type is Oracle.
        request.setOraLike(DBTypeEnum.ORACLE.name().equalsIgnoreCase(ds.getType().name()));

        if (null == ds.dbRoute()) {
            //设置每个数据源的默认数据库路由
            ds.setDbRoute(defDbRoute);
        }

        // Code 200, "OK" and the printed where are set only after getRows returns without
        // throwing.
        response.getData().addAll(getRows(request, from, modelObject.get("id"), ds, countOnly, handler));
        response.setCode(200);
        response.setMessage("OK");
        response.setWhere(request.where().printString());
    }

    /**
     * Builds the paged select SQL for the model's table and, when needed, a count SQL that stores
     * the total and last page on the request. It returns an empty list for a count-only call
     * without a compute job; otherwise it runs the select with the handler.
     */
    protected List<Map<String, Object>> getRows(EPDMDataRequest request, String from, Object model, AbsDataSource ds, boolean countOnly, DBRowSetReaderHandler handler) throws SQLException {
        DynamicObject modelObject;
        String table;
        // Models from the EpdmDatamodelEnum form keep their table name in a form field; other
        // models have it resolved by ModelUtils for the data source.
        if ("epdm".equalsIgnoreCase(from)) {
            modelObject = BusinessDataServiceHelper.loadSingle(model, EpdmDatamodelEnum.getFormId());
            table = EpdmDatamodelEnum.table.getString(modelObject);
        } else {
            modelObject = BusinessDataServiceHelper.loadSingle(model, "epdm_dm");
            table = ModelUtils.getTableFormModel(modelObject, ds);
        }

        if (!ds.tableExists(table, null)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s表/视图在当前连接配置中不存在。", "DimDerivationServiceImpl_10", "epm-epml-mservice"), table));
        }

        // fieldMap stays null when the request names no select fields, and is passed on to
        // ModelUtils.getSelectFields as it is.
        Map<String, Integer> fieldMap = null;
        if (null != request.getSelectFields() && !request.getSelectFields().isEmpty()) {
            fieldMap = new HashMap<>(request.getSelectFields().size());
            for (String k : request.getSelectFields()) {
                fieldMap.put(k, 1);
            }
        }

        EpdmWhere where = request.where();
        table = DbQueryUtils.lowTable(table);
        String selectFields = ModelUtils.getSelectFields(modelObject, from, fieldMap, null, false);
        String sql = DbQueryUtils.buildSelectSQl(ds, table, selectFields, where.getCondition(), null, request.order(), request.getSize(), request.getPage(), "");

        // The count runs when the total is still 0 or for count-only calls. For example, 2501 rows
        // with size 1000 gives lastPage ceil(2.501) = 3.
        if (request.getTotal() == 0 || countOnly) {
            String countSql = DbQueryUtils.buildCountSQl(ds, table, selectFields, where.getCondition(), null, "");
            request.setTotal(DbQueryUtils.count(ds, countSql, where.getVars()));
            int lastPage = (int) Math.ceil((double) request.getTotal() / request.getSize());
            request.setLastPage(lastPage);
        }

        if (StringUtils.isEmpty(request.getCache())) {
            request.setCache("Y");
        }

        // Count-only calls skip the select; the total is kept on the request.
        if (countOnly && !request.isNeedComputeJob()) {
            return new ArrayList<>();
        }
        return DbQueryUtils.select(ds, sql, where.getVars(), handler);
    }
}
