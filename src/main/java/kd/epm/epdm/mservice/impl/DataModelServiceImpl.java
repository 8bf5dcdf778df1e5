/*
 * Serves data-model metadata and row queries over the platform's model records and external data
 * sources. query returns a model's name and field details, looked up by number and type.
 * getQueryId validates a request, stores it as a pending task row and returns that row's id;
 * queryData(long) later reloads the stored request, runs it and writes the resulting status back
 * to the task. getQueryStatus runs a request at once, trying the integrated-mode query first for
 * combination models. Every row path resolves the model, picks a link and data source, then calls
 * getRows, which builds the select and count SQL and leaves total and last page on the request for
 * the caller's pager.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.analytics.QueryDesignerJobHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelCURDServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmDataQueryTaskEnum;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.mservice.DataModelService;
import kd.epm.epdm.mservice.vo.QueryResultVo;

@SDKMsService
public class DataModelServiceImpl implements DataModelService {

	private static final Log log = LogFactory.getLog(DataModelServiceImpl.class);

	/**
	 * Two hours in milliseconds (2 × 3600 × 1000 = 7,200,000); each getQueryId call deletes task
	 * rows created before now minus this span.
	 */
	private final long EXPIRE = 2 * 3600 * 1000L;

	@Override
	public Map<String, Object> query(Map<String, Object> params) {
		// Both number and type are required and are cast to String, so a value of another type
		// raises a ClassCastException rather than the message.
		String number = (String) params.get("number");
		if (StringUtils.isEmpty(number)) {
			throw new KDBizException(ResManager.loadKDString("请传编码。", "DataModelServiceImpl_1", "epm-epml-mservice"));
		}
		String type = (String) params.get("type");
		if (StringUtils.isEmpty(type)) {
			StringBuilder msg = new StringBuilder();
			// Builds a "number:name|number:name" list of the supported types for the error; the
			// substring drops the trailing separator.
			for (ResourceTypeEnum value : ResourceTypeEnum.values()) {
				msg.append(value.getNumber()).append(":").append(value.getName()).append("|");
			}
			throw new KDBizException(String.format(
					ResManager.loadKDString("请传模型类型(type)，支持类型：%s。",
							"DataModelServiceImpl_2", "epm-epml-mservice"),
					msg.substring(0, msg.length() - 1)));
		}
		QFilter qFilter = new QFilter("number", "=", number);
		String catalog = (String) params.get("catalog");
		// Without a catalog the search covers the preset theme catalog; the "like prefix%" match
		// also includes every sub-catalog under the given long number.
		if (StringUtils.isEmpty(catalog)) {
			qFilter.and(new QFilter("catalog.long_number", "like", CataLogPresetEnum.EPM_THEME.getLongNumber() + "%"));
		} else {
			qFilter.and(new QFilter("catalog.long_number", "like", catalog + "%"));
		}
		qFilter.and(new QFilter("type", "=", type));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm", "name, details_tag",
				new QFilter[]{qFilter});
		// Fallback when the catalog-scoped lookup finds nothing: a numeric "id" parameter retries
		// by id, number and type with no catalog limit. A missing or non-numeric id goes straight
		// to the error.
		if (dynamicObject == null) {
			String id = (String) params.get("id");
			if (StringUtils.isNumeric(id)) {
				qFilter = new QFilter("id", "=", D.l(id));
				qFilter.and(new QFilter("number", "=", number));
				qFilter.and(new QFilter("type", "=", type));
				dynamicObject = QueryServiceHelper.queryOne("epdm_dm", "name, details_tag",
						new QFilter[]{qFilter});
			}
			if (dynamicObject == null) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"公共模型模型集下不存在编码为%1$s类型为%2$s的数据模型。",
						"DataModelServiceImpl_3", "epm-epml-mservice"), number, type));
			}
		}
		// The helper receives a row that holds only name and details_tag, the two fields queried
		// above.
		JSONArray jsonArray = DataModelServiceHelper.get().getDataModelFields(dynamicObject);

		Map<String, Object> data = new HashMap<>(16);
		data.put("number", number);
		data.put("name", dynamicObject.getString("name"));
		data.put("details", jsonArray);

		return data;
	}


	@Override
	public EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request) {
		// Starts as 500/ERROR with an empty data map, so each early validation return below keeps
		// code 500 and changes only the message.
		EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
		response.setData(new HashMap<>(4));
		if (null == request) {
			response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelServiceImpl_4", "epm-epml-mservice"));
			return response;
		}
		if (StringUtils.isEmpty(request.getModel())) {
			response.setMessage(ResManager.loadKDString("请传入要查询的模型编码。", "DataModelServiceImpl_5", "epm-epml-mservice"));
			return response;
		}
		if (StringUtils.isEmpty(request.getApp())) {
			response.setMessage(ResManager.loadKDString("请传入调用方应用编码", "DataModelServiceImpl_6", "epm-epml-mservice"));
			return response;
		}
		String modelNumber = request.getModel();
		if (StringUtils.isEmpty(modelNumber)) {
			response.setMessage(ResManager.loadKDString("请传模型ID/编码。", "DataModelServiceImpl_7", "epm-epml-mservice"));
			return response;
		}
		DynamicObject modelObject;

		// A numeric value is read as an id and tried in epdm_dm, then in the EpdmDatamodelEnum
		// form; any other value is matched only against epdm_dm numbers. Which form matched is not
		// stored; queryData repeats this lookup.
		if (StringUtils.isNumeric(modelNumber)) {
			QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
			modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
			if (null == modelObject) {
				modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
						"id,number,type",
						new QFilter[]{qFilter});
			}
		} else {
			QFilter qFilter = new QFilter("number", "=", modelNumber);
			modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
		}
		if (modelObject == null) {
			response.setMessage(String.format(
					ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DataModelServiceImpl_8", "epm-epml-mservice"),
					modelNumber));
			return response;
		}

		// Defaulted before serialization, so the stored parameters always carry a cache value.
		if (StringUtils.isEmpty(request.getCache())) {
			request.setCache("Y");
		}

		// When the caller gives no ordering, results are sorted ascending by the model's primary
		// key if it has one, giving pages a fixed order; without a key the request stays
		// unordered.
		if (null == request.getOrds() || request.getOrds().isEmpty()) {
			String primaryKey = DataModelServiceHelper.get().getPrimaryKeyField(modelObject);
			if (null != primaryKey) {
				request.setOrds(new ArrayList<>(1));
				request.getOrds().add(new EPDMOrder(primaryKey, "asc"));
			}
		}
		// Cleanup runs on the pool in its own transaction and is not awaited, so task creation
		// does not wait for or depend on the deletion.
		ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);
		tps.execute(() -> {
			// 清除超过2个小时的任务
			TXUtils.requiresNew(tx -> DeleteServiceHelper.delete(EpdmDataQueryTaskEnum.getFormId(),
					new QFilter[]{new QFilter(EpdmDataQueryTaskEnum.createtime.s(), "<",
							new Date(System.currentTimeMillis() - EXPIRE))}));

		});
		// The generated id is both the task's key and the qid returned to the caller, which later
		// passes it to queryData(long); status starts at "0".
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject(EpdmDataQueryTaskEnum.getFormId());
		long id = GlobalIdUtil.genGlobalLongId();
		task.set(EpdmDataQueryTaskEnum.id.name(), id);
		task.set(EpdmDataQueryTaskEnum.number.name(), GlobalIdUtil.genStringId());
		task.set(EpdmDataQueryTaskEnum.status.name(), "0");
		task.set(EpdmDataQueryTaskEnum.action.name(), "R");
		task.set(EpdmDataQueryTaskEnum.app.name(), request.getApp());
		// Date fields of the request are written with the caller's date format, so the stored JSON
		// keeps dates in that format.
		SerializeConfig conf = new SerializeConfig();
		conf.put(Date.class, new SimpleDateFormatSerializer(request.getDateFormat()));
		task.set(EpdmDataQueryTaskEnum.params.name(), JSON.toJSONString(request, conf));
		// The page is also stored as its own task column only when the request jumps to a page.
		if (request.isGotopage()) {
			task.set(EpdmDataQueryTaskEnum.page.name(), request.getPage());
		}
		// 在新事务中保存
		TXUtils.requiresNew(tx -> SaveServiceHelper.save(new DynamicObject[]{task}));
		response.setMessage(ResManager.loadKDString("查询任务创建成功",
				"DataModelServiceImpl_10", "epm-epml-mservice"));
		response.setCode(200);
		// Replaces the data map so the success response holds only qid.
		response.setData(new HashMap<>());
		response.getData().put("qid", id);
		return response;
	}

	@Override
	public EPDMDataResponse<List<Map<String, Object>>> getQueryStatus(EPDMDataRequest request) {
		EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(500, "ERROR");
		if (null == request) {
			response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelServiceImpl_4", "epm-epml-mservice"));
			return response;
		}
		if (StringUtils.isEmpty(request.getModel())) {
			response.setMessage(ResManager.loadKDString("请传入要查询的模型编码。", "DataModelServiceImpl_5", "epm-epml-mservice"));
			return response;
		}
		if (StringUtils.isEmpty(request.getApp())) {
			response.setMessage(ResManager.loadKDString("请传入调用方应用编码", "DataModelServiceImpl_6", "epm-epml-mservice"));
			return response;
		}
		if (StringUtils.isEmpty(request.getCache())) {
			request.setCache("Y");
		}
		try {
			Long modelId = IDUtils.toLong(request.getModel());
			// 检查是否融合模型
			if (isCombo(modelId) && StringUtils.isNotEmpty(request.getCustomWhere())) {
				QFilter filter = QFilter.of(request.getCustomWhere().replace("where", ""));
				EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query = IntegratedModeHelper.query(modelId, filter, 1500000);
				// If the integrated query fails, returns null or yields no rows, control falls
				// through to the ordinary SQL path below.
				if (query != null && query.isSuccess() && CollectionUtils.isNotEmpty(query.getData().item2)) {
					EPDMDataResponse<List<Map<String, Object>>> rst = new EPDMDataResponse<>(query.getCode(), query.getMessage());
					rst.setData(IntegratedModeHelper.convert2Map(query.getData().item1, query.getData().item2));
					return rst;
				}
			}
			queryData(request, response);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setCode(500);
			response.setMessage(e.getMessage());
		}
		return response;
	}

	/**
	 * For each dest row, copies the metric columns from every src row whose non-metric columns all
	 * match under eq; a later match overwrites an earlier one. Example: dest {org:A, amt:null},
	 * src {org:A, amt:5}, metrics {amt} gives dest amt 5. A src row with only metric keys never
	 * matches, because eq stays false.
	 */
	private void mergeData(List<Map<String, Object>> src, List<Map<String, Object>> dest, Set<String> metrics) {
		if (null == src || dest == null) {
			return;
		}
		for (Map<String, Object> row : dest) {
			for (Map<String, Object> r : src) {
				boolean eq = false;
				for (Map.Entry<String, Object> entry : r.entrySet()) {
					if (metrics.contains(entry.getKey())) {
						continue;
					}
					if (!eq(D.s(row.get(entry.getKey())), D.s(r.get(entry.getKey())))) {
						eq = false;
						break;
					}
					eq = true;
				}
				if (eq) {
					for (String key : metrics) {
						row.put(key, r.get(key));
					}
				}
			}
		}
	}

	/**
	 * Null and empty strings count as equal: eq(null, "") and eq("", null) are true, eq(null,
	 * null) is true, and other values compare with equals.
	 */
	private boolean eq(String o1, String o2) {
		if (null == o1) {
			return null == o2 || o2.isEmpty();
		}
		if (null == o2) {
			return o1.isEmpty();

		}
		return o1.equals(o2);
	}

	/**
	 * Returns the task status: "3" when the model or data source cannot be resolved (the response
	 * keeps code 500) or when no further page follows, and "1" when more pages remain.
	 */
	private String queryData(EPDMDataRequest request, EPDMDataResponse<List<Map<String, Object>>> response)
			throws SQLException {

		String status = "3";
		String modelNumber = request.getModel();
		String from = null;
		DynamicObject modelObject;
		if (StringUtils.isNumeric(modelNumber)) {
			QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
			modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
			if (null == modelObject) {
				modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
						"id,number,type",
						new QFilter[]{qFilter});
				// Marks a model found only in the EpdmDatamodelEnum form, so getRows reads its
				// table name from that record instead of deriving it through ModelUtils.
				from = "epdm";
			}
		} else {
			QFilter qFilter = new QFilter("number", "=", modelNumber);
			modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
		}
		if (modelObject == null) {
			response.setMessage(String.format(
					ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DataModelServiceImpl_8", "epm-epml-mservice"),
					modelNumber));
			return status;
		}

		DBRoute defDbRoute = EPDMConstant.getDBRoute();

		// The request's link and route override the defaults: the link falls back to the model's
		// configured database link and the route to the default route key.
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
			response.setMessage(String.format(
					ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
							"DataModelServiceImpl_11", "epm-epml-mservice"),
					cfg.get("name"), cfg.get("number")));
			return status;
		}
		// The Oracle flag is stored on the request before getRows calls request.where().
		request.setOraLike(DBTypeEnum.ORACLE.name().equalsIgnoreCase(ds.getType().name()));
		// A data source without its own route uses the default route.
		if (null == ds.dbRoute()) {
			ds.setDbRoute(defDbRoute);
		}
		// getRows also sets total and lastPage on the request as a side effect, which is why the
		// pager is filled only after this call.
		response.setData(getRows(request,from,modelObject.get("id"),ds,false));
		response.setCode(200);
		response.setMessage("OK");
		EpdmWhere where = request.where();
		response.setWhere(where.printString());
		if (null == response.getPager()) {
			response.setPager(new EPDMDataResponse.Pager());
		}
		response.getPager().setTotal(request.getTotal());
		response.getPager().setSize(request.getSize());
		response.getPager().setPage(request.getPage());
		response.getPager().setLast(request.getLastPage());

		// Example: page 2 with last page 5 gives "1"; page 5 gives "3". A go-to-page request
		// always gives "3".
		if (request.getPage() < request.getLastPage() && !request.isGotopage()) {
			status = "1";
		} else {
			status = "3";
		}
		return status;
	}

	@Override
	public int queryCount(EPDMDataRequest request) throws SQLException{
		String modelNumber = request.getModel();
		String from = null;
		DynamicObject modelObject;
		if (StringUtils.isNumeric(modelNumber)) {
			QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
			modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
			if (null == modelObject) {
				modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
						"id,number,type",
						new QFilter[]{qFilter});
				from = "epdm";
			}
		} else {
			QFilter qFilter = new QFilter("number", "=", modelNumber);
			modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
		}
		if (modelObject == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DataModelServiceImpl_8", "epm-epml-mservice"),
					modelNumber));
		}

		DBRoute defDbRoute = EPDMConstant.getDBRoute();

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
			throw new KDBizException(String.format(
					ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
							"DataModelServiceImpl_11", "epm-epml-mservice"),
					cfg.get("name"), cfg.get("number")));
		}
		request.setOraLike(DBTypeEnum.ORACLE.name().equalsIgnoreCase(ds.getType().name()));
		if (null == ds.dbRoute()) {
			ds.setDbRoute(defDbRoute);
		}

		return getCount(request, from, modelObject.get("id"), ds);
	}

	@Override
	public EPDMDataResponse<List<Map<String, Object>>> queryData(long queryId) {
		EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(500, "ERROR");
		String status = "3";
		EPDMDataRequest request = null;
		try {
			request = DataModelCURDServiceHelper.toRequest(queryId, EPDMDataRequest.class)
					.get(0);
			status = queryData(request, response);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setCode(500);
			response.setMessage(e.getMessage());
			status = "2";
		} finally {
			DataModelCURDServiceHelper.updateQueryTaskStatus(queryId, status, request, true);
		}
		return response;
	}

	/**
	 * Checks that the table exists, then runs getRows in count-only mode, which always recomputes
	 * the total; grouped requests that need a compute job instead take the total from the job's
	 * row count.
	 */
	private int getCount(EPDMDataRequest request,String from,Object model,AbsDataSource ds) throws SQLException {
		String table;
		if ("epdm".equalsIgnoreCase(from)) {
			DynamicObject modelObject = BusinessDataServiceHelper.loadSingle(model, EpdmDatamodelEnum.getFormId());
			table = EpdmDatamodelEnum.table.getString(modelObject);
		} else {
			DynamicObject modelObject = BusinessDataServiceHelper.loadSingle(model, "epdm_dm");
			table = ModelUtils.getTableFormModel(modelObject, ds);
		}

		if (!ds.tableExists(table, null)) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s表/视图在当前连接配置中不存在。",
					"DataModelServiceImpl_12", "epm-epml-mservice"), table));
		}
		getRows(request, from, model, ds,true);
		return request.getTotal();
	}

	/**
	 * Rebuilds the SQL on every call; total and lastPage are written back to the request, and a
	 * total already set is reused unless countOnly is true.
	 */
	private List<Map<String, Object>> getRows(EPDMDataRequest request,String from,Object model,AbsDataSource ds,boolean countOnly) throws SQLException {
		String table;
		DynamicObject modelObject;
		if ("epdm".equalsIgnoreCase(from)) {
			modelObject = BusinessDataServiceHelper.loadSingle(model, EpdmDatamodelEnum.getFormId());
			table = EpdmDatamodelEnum.table.getString(modelObject);
		} else {
			modelObject = BusinessDataServiceHelper.loadSingle(model, "epdm_dm");
			table = ModelUtils.getTableFormModel(modelObject, ds);
		}

		if (!ds.tableExists(table, null)) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s表/视图在当前连接配置中不存在。",
					"DataModelServiceImpl_12", "epm-epml-mservice"), table));
		}


		// The group definition depends on whether the source is ClickHouse; null means an
		// ungrouped query.
		EPDMDataRequest.GroupEntity group = request.group(ds.getType() == DBTypeEnum.KD_CLICKHOUSE);
        Map<String, Integer> fieldMap = null;
		// Requested fields become a name-to-1 map for ModelUtils; it stays null when none are
		// requested.
		if (null != request.getSelectFields() && !request.getSelectFields().isEmpty()) {
			fieldMap = new HashMap<>(request.getSelectFields().size());
			for (String k : request.getSelectFields()) {
				fieldMap.put(k, 1);
			}
		}

		String join = request.join();
		table = DbQueryUtils.lowTable(table);
		EpdmWhere where = request.where();
		String sql;
		if (null == group) {
			String selectFields = ModelUtils.getSelectFields(modelObject, from, fieldMap, null,false);
			// A select list containing aggregate functions drops every ordering, including the
			// primary-key default added in getQueryId.
			if(isAggregate(selectFields)) {
				request.setOrds(null);
			}
			selectFields = buildSelectFields(request, modelObject, selectFields);
            sql = DbQueryUtils.buildSelectSQl(ds, table, selectFields, where.getCondition(), null, request.order(),
					request.getSize(), request.getPage(), join);
			// The count query runs only when no total is known yet or only a count is wanted.
			// Example: total 101, size 20 gives lastPage ceil(5.05) = 6. Size 0 gives
			// Integer.MAX_VALUE for a positive total and 0 for a zero total.
			if (request.getTotal() == 0 || countOnly) {
				String countSql = DbQueryUtils.buildCountSQl(ds, table, selectFields, where.getCondition(), null, join);
				countSql = EtlDataViewHelper.buildSQLByView(modelObject, countSql, table);
				request.setTotal(DbQueryUtils.count(ds, countSql, where.getVars()));
				int lastPage = (int) Math.ceil((double) request.getTotal() / request.getSize());
				request.setLastPage(lastPage);
			}
		} else {
            String selectFields = ModelUtils.getSelectGroupField(fieldMap, group.getFields());
			selectFields = buildSelectFields(request, modelObject, selectFields);
            sql = DbQueryUtils.buildSelectSQl(ds, table, selectFields, where.getCondition(), group.getGroupBy(),
                    request.order(),
                    request.getSize(), request.getPage(), join);
			// Grouped requests that need a compute job skip the SQL count, since their total comes
			// from the job result below.
			if ((request.getTotal() == 0 || countOnly) && !request.isNeedComputeJob()) {
				String countSql =
						DbQueryUtils.buildCountSQl(ds, table, selectFields, where.getCondition(), group.getGroupBy(),
								join);
				countSql = EtlDataViewHelper.buildSQLByView(modelObject, countSql, table);
				request.setTotal(DbQueryUtils.count(ds, countSql, where.getVars()));
				int lastPage = (int) Math.ceil((double) request.getTotal() / request.getSize());
				request.setLastPage(lastPage);
			}
		}
		if (StringUtils.isEmpty(request.getCache())) {
			request.setCache("Y");
		}
		// Count-only calls return an empty list here unless a compute job is needed. An ungrouped
		// request that needs a compute job goes on to run the full select.
		if (countOnly && !request.isNeedComputeJob()) {
			return new ArrayList<>();
		}
		// Grouped compute-job requests take their rows from QueryDesignerJobHelper, and the total
		// becomes the number of rows returned, replacing any counted total.
		if (null != group && request.isNeedComputeJob()) {
			List<Map<String, Object>> result = QueryDesignerJobHelper.executeJob(request, table);
			request.setTotal(result.size());
			return result;
		}
		// The same view wrapping used for the count SQL is applied before the select runs with the
		// where variables.
		sql = EtlDataViewHelper.buildSQLByView(modelObject, sql, table);
		return DbQueryUtils.select(ds, sql, where.getVars());
	}

	/**
	 * With distinct fields, each distinct field and then each selected field gets the model number
	 * as its prefix, and the list is led by DISTINCT: number m1, distinct [a], select "b, c" gives
	 * "DISTINCT m1.a,m1.b,m1.c". With a join and a first select field containing " as ", the
	 * caller's fields are used verbatim instead.
	 */
	private String buildSelectFields(EPDMDataRequest request, DynamicObject modelObject, String selectFields) {
		if(CollectionUtils.isNotEmpty(request.getDistinctFields())){
			String tableName = modelObject.getString("number");
			StringJoiner selectFieldsJoiner = new StringJoiner(",");
			for(String distinctField : request.getDistinctFields()){
				selectFieldsJoiner.add(String.format("%s.%s", tableName, distinctField));
			}
			for(String field : selectFields.split(",")){
				selectFieldsJoiner.add(String.format("%s.%s", tableName, field.trim()));
			}
            selectFields = "DISTINCT " + selectFieldsJoiner.toString();
		}else if(StringUtils.isNotEmpty(request.join()) && CollectionUtils.isNotEmpty(request.getSelectFields())
				&& request.getSelectFields().get(0).contains(" as ")) {
			return String.join(",",request.getSelectFields());
		}
		return selectFields;
	}

    /**
     * Case-insensitive substring test on the upper-cased list, so any field text containing for
     * example "sum(" counts as aggregate.
     */
    private boolean isAggregate(String selectFields) {
		if (StringUtils.isEmpty(selectFields)) {
			return false;
		}
		selectFields = selectFields.toUpperCase(Locale.ROOT);
		return selectFields.contains("COUNT(") ||
				selectFields.contains("SUM(") ||
				selectFields.contains("MAX(") ||
				selectFields.contains("MIN(") ||
				selectFields.contains("AVG(");
	}

	@Override
	public QueryResultVo queryByAnalysisId(Long analysisId, Long userId, int pageNum, int size) {
		DynamicObject analysis;
		try{
			analysis= BusinessDataServiceHelper.loadSingle(analysisId, EpdmAnalysisEnum.getFormId());
		}catch (Exception ex) {
			throw new KDBizException(ResManager.loadKDString("传入的参数“analysisId”值不正确。",
					"DataModelServiceImpl_13", "epm-epml-mservice"));
		}
		if(!analysis.getBoolean(EpdmAnalysisEnum.isdeploy.s())) {
			throw new KDBizException(ResManager.loadKDString("该查询方案未发布，请先发布数据服务。",
					"DataModelServiceImpl_14", "epm-epml-mservice"));
		}
		EPDMDataRequest request = QueryDesignerControlHelper.buildQueryRequest(analysis, null, null, pageNum, size,
				0, null);
		EPDMDataResponse<List<Map<String, Object>>> resultResponse = getQueryStatus(request);
		if (resultResponse.getCode() != 200) {
			throw new KDBizException(resultResponse.getMessage());
		}
		DynamicObjectCollection collection = analysis.getDynamicObjectCollection(EpdmAnalysisEnum.fields.s());
		List<Object[]> dataIndex = new ArrayList<>(10);
		// Each column entry is [field, label, datatype, false], in the order of the analysis field
		// rows; convertDataToArray depends on the label sitting at index 1.
		for(DynamicObject field : collection) {
			Object[] indexArray = new Object[4];
			indexArray[0] = field.getString("field");
			indexArray[1] = field.getString("label");
			indexArray[2] = field.getString("datatype");
			indexArray[3] = false;// 合计
			dataIndex.add(indexArray);
		}
		QueryResultVo vo = new QueryResultVo();
		vo.setDataindex(dataIndex);
		vo.setRows(convertDataToArray(resultResponse.getData(), dataIndex));
		Map<String, Object> diagramParamMap = new HashMap<>(8);
        // 合计
        diagramParamMap.put("total", request.getTotal());
		vo.setDiagramParamMap(diagramParamMap);
		return vo;
	}

	/**
	 * Builds one array per data row in dataIndex order, reading each value under the lower-cased
	 * label; labels with no matching key give null. Null or empty data gives an empty list.
	 */
	private List<Object[]> convertDataToArray(List<Map<String, Object>> data,
			List<Object[]> dataIndex) {
		List<Object[]> result = new ArrayList<>(100);
		if(CollectionUtils.isEmpty(data)) {
			return result;
		}

		for(Map<String, Object> map : data) {
			Object[] row = new Object[dataIndex.size()];
			for(int i=0; i<dataIndex.size(); i++) {
				Object[] index = dataIndex.get(i);
				String field = (String)index[1];
				row[i] = map.get(field.toLowerCase(Locale.ROOT));
			}
			result.add(row);
		}
		return  result;
	}


	/**
	 * True only when an epdm_dm row with this id exists and its type equals the DataComb number;
	 * ids found only in the other model form return false.
	 */
	private boolean isCombo(Long modelId) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm", "id, type",
				new QFilter("id", "=", modelId).toArray());
		return !Objects.isNull(dynamicObject) && ResourceTypeEnum.DataComb.getNumber().equals(dynamicObject.getString("type"));
	}
}
