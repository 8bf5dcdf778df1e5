/*
 * Exposes create, update and delete operations on data models as a service. Each operation runs
 * against a task identified by a CUDid. The CUDid is created first from a validated request and is
 * later looked up to recover that request's model, app and action. The single-call paths delegate
 * to createLocal, updateLocal and deleteLocal, which confirm the stored action and return
 * responses that start at code 500 and become 200 only on success. The batch paths, updateMult and
 * actionMult, run every write inside one new transaction and then report a task status through a
 * shared thread pool. errorCode turns caught exceptions into response messages and codes.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.BatchEntity;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelCURDServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.mservice.DataModelCUDService;

import org.apache.commons.beanutils.BeanUtils;

@SDKMsService
public class DataModelCUDServiceImpl implements DataModelCUDService {
    private final static Log log = LogFactory.getLog(DataModelCUDServiceImpl.class);

    @Override
    public EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest request) {
        // The response starts as 500/ERROR and is switched to 200 only after the task id exists,
        // so any thrown validation or creation error leaves a failure response whose message and
        // code errorCode fills in.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            validityRequest(request);
            long id = DataModelCURDServiceHelper.createCUDid(request);
            response.setMessage(ResManager.loadKDString("任务创建成功", "DataModelCUDServiceImpl_1", "epm-epml-mservice", new Object[0]));
            response.setCode(200);
            response.setData(new HashMap<>());
            // Callers read the new task id from the data map under the key "CUDid", which is the
            // same key the create, update and delete parameter maps must carry.
            response.getData().put("CUDid", id);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        return createLocal(params);
    }


    @Override
    public EPDMDataResponse<Map<String, Object>> update(Map<String, Object> params) {
        return updateLocal(params);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> params) {
        return deleteLocal(params);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> createOpenAPI(Map<String, Object> params) {
        // When the caller already holds a task id, the request is used as is. Otherwise a task is
        // created from the same map and its id is written back into the caller's map before create
        // reads it.
        if (params.containsKey("CUDid")) {
            return create(params);
        }
        // createCUDidOpenAPI throws instead of returning a response, so a bad request here
        // propagates out of createOpenAPI rather than producing a 500 response.
        long CUDid = createCUDidOpenAPI(params);
        params.put("CUDid", CUDid);
        return create(params);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> updateOpenAPI(Map<String, Object> params) {
        if (params.containsKey("CUDid")) {
            return update(params);
        }
        long CUDid = createCUDidOpenAPI(params);
        params.put("CUDid", CUDid);
        return update(params);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> deleteOpenAPI(Map<String, Object> params) {
        if (params.containsKey("CUDid")) {
            return delete(params);
        }
        long CUDid = createCUDidOpenAPI(params);
        params.put("CUDid", CUDid);
        return delete(params);
    }

    @Override
    public boolean checkModelPermission(Map<String, Object> params) {
        // A supplied CUDid skips the model check entirely and returns true at once.
        if (params.containsKey("CUDid")) return true;

        if (!params.containsKey("model"))
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入要查询的模型编码或ID。", "DataModelCUDServiceImpl_7", "epm-epml-mservice", new Object[0]));
        BizTreeListPermContext context = createPermContext();
        // A null id collection skips the membership check below and permits any model. A non-null
        // collection limits access to the main ids it contains.
        Collection<Long> ids = BizDataPermService.INSTANCE.getBizRecords(context, null);

        if (ids != null) {
            Long mainModelId;
            try {
                // Any failure converting the model parameter is reported as the "correct model ID"
                // error with code CUD_1001 rather than as the raw exception.
                mainModelId = D.l(params.get("model"));
            } catch (Exception ex) {
                throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入正确的模型ID", "DataModelCUDServiceImpl_14", "epm-epml-mservice", new Object[0]));
            }
            // The permission ids refer to main model records, so the given model id is first
            // mapped to its main id. A model with no entry in that map is rejected as an invalid
            // id before permissions are consulted.
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(mainModelId));
            if(idMap.isEmpty() || !idMap.containsKey(mainModelId))
                throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入正确的模型ID", "DataModelCUDServiceImpl_14", "epm-epml-mservice", new Object[0]));
            if (!ids.contains(idMap.get(mainModelId))) {
                throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("无模型数据操作权限，请联系管理员进行授权。", "DataModelCUDServiceImpl_15", "epm-epml-mservice", new Object[0]));
            }
        }
        return true;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> updateMult(long cudId, List<EPDMBatchParam> params) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        if (null == params || params.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epml-mservice", new Object[0]));
            return response;
        }
        // Status "3" is what gets reported if the method leaves the try without reaching success
        // or the catch, as with the missing vars return below. Success sets "1" and any exception
        // sets "2".
        String status = "3";
        try {
            // Only the first request stored under the task id is used. Its validity result
            // supplies the table name, the where translation and the column handling for every
            // batch row.
            EPDMCUDRequest request = DataModelCURDServiceHelper.toRequest(cudId, EPDMCUDRequest.class).get(0);
            DataModelCURDServiceHelper.ValidityResult result = DataModelCURDServiceHelper.validity(request);

            Map<String, BatchEntity> batchMap = new HashMap<>(8);
            int line = 0;
            for (EPDMBatchParam param : params) {
                line++;
                // An update row without a filter expression is skipped, as is any row without set
                // values. Inserts need no filter, so "C" rows pass the first test.
                if (!"C".equalsIgnoreCase(param.getAct()) && StringUtils.isEmpty(param.getExpress())) continue;
                if (null == param.getSets() || param.getSets().isEmpty()) continue;

                // The "1=1" base lets every optional condition be appended with " AND " without
                // special-casing the first one.
                String where = "WHERE 1=1";
                Object[] whereVars = param.getVars();
                if (!StringUtils.isEmpty(param.getExpress())) {
                    // Type 1 expressions are translated by the validity result, which also returns
                    // the placeholder values to bind. Other types are deserialized as a QFilter
                    // and keep the row's own vars.
                    if (param.getType() == 1) {
                        EpdmWhere express = result.where(param.getExpress(), param.getVars());
                        where += " AND " + express.getCondition();
                        whereVars = express.getVars();
                    } else {
                        where += " AND " + QFilter.fromSerializedString(param.getExpress());
                    }
                }
                // Sorting the columns keeps field order deterministic, so two rows setting the
                // same columns in any map order produce identical SQL text and land in the same
                // batch.
                Map<String, Object> sortedMap = new TreeMap<>(param.getSets());
                // The sorted column names are handed to the validity result before any of them is
                // placed into the SQL text.
                result.columns(sortedMap.keySet());
                int size = sortedMap.size();
                StringBuilder sql = new StringBuilder();
                String setVal = "";
                if ("C".equalsIgnoreCase(param.getAct())) {
                    sql.append("INSERT INTO ").append(result.getTable()).append("($fields) VALUES(").append(D.joinAsk(size)).append(")");
                } else {
                    sql.append("UPDATE ").append(result.getTable()).append(" SET $fields ").append(where);
                    // Only updates render each column as "col=?". Inserts leave setVal empty, and
                    // that emptiness is tested below to tell the two kinds apart.
                    setVal = "=?";
                }

                StringBuilder fields = new StringBuilder();
                Object[] vals = new Object[size];
                int k = 0;
                for (Map.Entry<String, Object> entry : sortedMap.entrySet()) {
                    if (fields.length() < 1) {
                        // For update sets {b:2, a:1} the loop yields fields "a=?,b=?" and vals [1,
                        // 2], and the same order is used for the values.
                        fields = new StringBuilder(entry.getKey()).append(setVal);
                    } else {
                        fields.append(",").append(entry.getKey()).append(setVal);
                    }
                    vals[k++] = entry.getValue();
                }

                // The finished SQL text is the batch key, so all rows producing the same statement
                // share one BatchEntity and its list of parameter arrays.
                String key = sql.toString().replace("$fields", fields.toString());
                if (!batchMap.containsKey(key)) batchMap.put(key, new BatchEntity(key));
                if (StringUtils.isEmpty(setVal)) {
                    batchMap.get(key).getVars().add(vals);
                } else {
                    // Because the where text starts with "WHERE 1=1", any placeholder lies past
                    // index 1, so this effectively tests whether the condition has placeholders
                    // needing values.
                    if (where.indexOf("?") > 1) {
                        if (null == whereVars || whereVars.length == 0) {
                            response.setMessage(String.format(ResManager.loadKDString("第%s行参数值列表vars不能为空。", "DataModelCUDServiceImpl_16", "epm-epml-mservice", new Object[0]), line));
                            return response;
                        }
                        // Set values come first and where values follow, matching placeholder
                        // order in "UPDATE t SET a=?,b=? WHERE 1=1 AND x=?". With vals [1, 2] and
                        // whereVars [5] the row binds [1, 2, 5].
                        Object[] vars = new Object[vals.length + whereVars.length];
                        System.arraycopy(vals, 0, vars, 0, vals.length);
                        System.arraycopy(whereVars, 0, vars, vals.length, whereVars.length);
                        batchMap.get(key).getVars().add(vars);
                    } else {
                        batchMap.get(key).getVars().add(vals);
                    }
                }
            }
            //开启新事务处理
            TXUtils.requiresNew(tx -> {
                // Every batch is executed in a single new transaction, and the response is marked
                // 200 only after updateMutl returns inside it.
                response.setData(DataModelCURDServiceHelper.updateMutl(request, new ArrayList<>(batchMap.values())));
                response.setCode(200);
                response.setMessage("OK");
            });
            status = "1";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
            status = "2";
        } finally {
            //修改任务执行状态
            updateQueryTaskStatus(cudId, status);
        }
        return response;
    }

    /**
     * Builds a read-write permission context for the "epdm_dm" business object with the EPDM
     * handler attached, used by checkModelPermission to list permitted model ids.
     */
    private BizTreeListPermContext createPermContext() {
        Map<String, String> customPram = new HashMap<>(8);
        customPram.put("bizNum", "epdm_dm");
        customPram.put("creator_id", "creator_id");
        BizTreeListPermContext bizTreeListPermContext = new EpdmBizTreeListPermContext("epdm_dm", DataPermTypeEnum.READ_WRITE);
        bizTreeListPermContext.setCustomParam(customPram);
        bizTreeListPermContext.setHandler(new EpdmBizDataPermHandler());
        return bizTreeListPermContext;
    }

    protected long createCUDidOpenAPI(Map<String, Object> params) {
        try {
            EPDMCUDRequest request = new EPDMCUDRequest();
            // Matching entries of the parameter map are copied onto the request bean by property
            // name, and the result gets the same validation as createCUDid before a task is
            // created.
            BeanUtils.populate(request, params);
            validityRequest(request);
            return DataModelCURDServiceHelper.createCUDid(request);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Every failure, including population and validation errors, is rethrown as CUD_1001
            // with the original message and cause.
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, e.getMessage(), e);
        }
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params) {
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(500, "ERROR");
        if (null == params || params.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epml-mservice", new Object[0]));
            return response;
        }
        // The task id is taken from the first parameter map carrying a non-null "CUDid". A value
        // that is not a Long fails the cast, and that failure is caught and reported as an error
        // response.
        Long CUDid = null;
        String status = "3";
        try {
            Map<String, Map<String, Object>> mapParams = new HashMap<>(16);
            for (Map<String, Object> param : params) {
                if (null == CUDid) CUDid = (Long) param.get("CUDid");
                if (!param.containsKey("pkey") || null == param.get("pkey")) {
                    // Each parameter map must carry a non-null "pkey". It links the map to the
                    // stored request with the same pkey.
                    throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("参数%s不存在参数建pkey。", "DataModelCUDServiceImpl_3", "epm-epml-mservice", new Object[0]), JSON.toJSONString(param)));
                }
                String pKey = (String) param.get("pkey");
                // Maps sharing a pkey overwrite each other, so only the last one with a given pkey
                // is used.
                mapParams.put(pKey, param);
            }
            List<EPDMCUDRequest> requests = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class);
            // Create and update requests are checked for row data before anything is written. A
            // request whose pkey has no matching map fails here with the empty-parameter error.
            for (EPDMCUDRequest req : requests) {
                req.status("0");
                if ("C".equalsIgnoreCase(req.getAction()) || "U".equalsIgnoreCase(req.getAction())) {
                    validityParams(mapParams.get(req.getPkey()), "rows", "row");
                }
            }
            List<Map<String, Object>> resList = new ArrayList<>(16);
            //修改任务执行状态
            updateQueryTaskStatus(CUDid, "1");
            // createLocal, updateLocal and deleteLocal catch their own exceptions, so each non-200
            // result is rethrown here to abort the shared new transaction and return no partial
            // result list.
            TXUtils.requiresNew(tx -> {
                for (EPDMCUDRequest req : requests) {
                    // Only the exact strings "C", "U" and "D" are handled. Any other action passes
                    // through the switch without adding a result.
                    switch (req.getAction()) {
                        case "C":
                            EPDMDataResponse<Map<String, Object>> cResponse = createLocal(mapParams.get(req.getPkey()), req);
                            if (cResponse.getCode() != 200) {
                                throw new EpbsDBException(DataEngineErrorCode.CUD_1001, cResponse.getMessage());
                            }
                            // Each result map is tagged with its request's pkey so callers can
                            // match results to their inputs.
                            cResponse.getData().put("pkey", req.getPkey());
                            resList.add(cResponse.getData());
                            break;
                        case "U":
                            EPDMDataResponse<Map<String, Object>> uResponse = updateLocal(mapParams.get(req.getPkey()), req);
                            if (uResponse.getCode() != 200) {
                                throw new EpbsDBException(DataEngineErrorCode.CUD_1001, uResponse.getMessage());
                            }
                            uResponse.getData().put("pkey", req.getPkey());
                            resList.add(uResponse.getData());
                            break;
                        case "D":
                            EPDMDataResponse<Map<String, Object>> dResponse = deleteLocal(mapParams.get(req.getPkey()), req);
                            if (dResponse.getCode() != 200) {
                                throw new EpbsDBException(DataEngineErrorCode.CUD_1001, dResponse.getMessage());
                            }
                            dResponse.getData().put("pkey", req.getPkey());
                            resList.add(dResponse.getData());
                            break;
                    }
                }
            });
            response.setData(resList);
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
            status = "2";
        } finally {
            //修改任务执行状态
            if (null != CUDid) updateQueryTaskStatus(CUDid, status);
        }
        return response;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        if (null == requests || requests.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epml-mservice", new Object[0]));
            return response;
        }
        try {
            // All requests are validated before anything is created, so one invalid request stops
            // the whole batch and no task is created.
            for (EPDMCUDRequest request : requests) {
                validityRequest(request);
            }
            // The task for all requests is created in its own new transaction, and its single id
            // is returned under "CUDid".
            long id = TXUtils.requiresNewFunc(tx -> DataModelCURDServiceHelper.createMultCUDid(requests));
            response.setMessage(ResManager.loadKDString("任务创建成功", "DataModelCUDServiceImpl_1", "epm-epml-mservice", new Object[0]));
            response.setCode(200);
            response.setData(new HashMap<>());
            response.getData().put("CUDid", id);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }

    /**
     * The optional request is supplied by actionMult, which has already loaded it. Direct callers
     * pass none, and the first request stored under the CUDid is looked up instead.
     */
    private EPDMDataResponse<Map<String, Object>> createLocal(Map<String, Object> params, EPDMCUDRequest... requests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            validityParams(params, "rows");
            // "rows" must be a list of row maps. A non-list value, or an empty list, returns 500
            // with a message and no exception.
            if (params.get("rows") instanceof List) {
                Long CUDid = getCUDid(params);
                List<Map<String, Object>> rows = (List<Map<String, Object>>) params.get("rows");
                if (rows.isEmpty()) {
                    response.setMessage(ResManager.loadKDString("传入的数据列表为空。", "DataModelCUDServiceImpl_4", "epm-epml-mservice", new Object[0]));
                    return response;
                }
                EPDMCUDRequest request;
                if (null == requests || requests.length == 0) {
                    request = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class).get(0);
                } else request = requests[0];
                // The stored task must have been created with action "C", compared ignoring case.
                // A task created for update or delete is rejected here.
                checkRequestAction(request, "C");
                response.setData(DataModelCURDServiceHelper.create(request, CUDid, rows));
                response.setCode(200);
                response.setMessage("OK");
            } else {
                response.setMessage(ResManager.loadKDString("请传入写入的数据", "DataModelCUDServiceImpl_5", "epm-epml-mservice", new Object[0]));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }

    private void checkRequestAction(EPDMCUDRequest request, String action) {
        // The stored action is compared ignoring case, so a task stored as "c" matches "C".
        if (!request.getAction().equalsIgnoreCase(action)) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("传入的操作类型%s与实际操作不符。", "DataModelCUDServiceImpl_11", "epm-epml-mservice", new Object[0]), request.getAction()));
        }
    }

    private EPDMDataResponse<Map<String, Object>> updateLocal(Map<String, Object> params, EPDMCUDRequest... requests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            validityParams(params, "row");
            // Updates take a single "row" map, unlike the "rows" list used by create. A missing,
            // non-map or empty row yields a 500 response.
            if (params.get("row") instanceof Map) {
                Long CUDid = getCUDid(params);
                Map<String, Object> row = (Map<String, Object>) params.get("row");
                if (row.isEmpty()) {
                    response.setMessage(ResManager.loadKDString("传入的数据列表为空。", "DataModelCUDServiceImpl_4", "epm-epml-mservice", new Object[0]));
                    return response;
                }
                EPDMCUDRequest request;
                if (null == requests || requests.length == 0) {
                    request = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class).get(0);
                } else request = requests[0];
                checkRequestAction(request, "U");

                response.setData(DataModelCURDServiceHelper.update(request, CUDid, row));
                response.setCode(200);
                response.setMessage("OK");
            } else {
                response.setMessage(ResManager.loadKDString("请传入写入的数据", "DataModelCUDServiceImpl_5", "epm-epml-mservice", new Object[0]));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }

    private Long getCUDid(Map<String, Object> params) {
        try {
            // The value must already be a Long or null. Other number types such as Integer fail
            // the cast and are reported as an invalid CUDid.
            return (Long) params.get("CUDid");
        } catch (Exception e) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("CUDid传参不正确。", "DataModelCUDServiceImpl_13", "epm-epml-mservice", new Object[0]), e);
        }
    }

    private EPDMDataResponse<Map<String, Object>> deleteLocal(Map<String, Object> params, EPDMCUDRequest... requests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            // The only data key checked for delete is "CUDid" itself, so the call needs nothing
            // beyond the task id.
            validityParams(params, "CUDid");
            Long CUDid = getCUDid(params);
            EPDMCUDRequest request;
            if (null == requests || requests.length == 0) {
                request = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class).get(0);
            } else request = requests[0];
            checkRequestAction(request, "D");
            response.setData(DataModelCURDServiceHelper.delete(request, CUDid));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }

    /**
     * Requires a non-null map, a CUDid whose string form is not empty, and at least one of the
     * given keys present with a non-null value. Keys "rows" and "row" pass when either is present.
     */
    private void validityParams(Map<String, Object> params, String... keys) {
        if (null == params)
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epml-mservice", new Object[0]));
        if (StringUtils.isEmpty(D.s(params.get("CUDid")))) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入授权ID", "DataModelCUDServiceImpl_6", "epm-epml-mservice", new Object[0]));
        }
        boolean find = false;
        for (String key : keys) {
            if (null != key && params.containsKey(key) && null != params.get(key)) find = true;
        }
        if (!find)
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入写入的数据", "DataModelCUDServiceImpl_5", "epm-epml-mservice", new Object[0]));
    }

    /**
     * Checks model, app and action in that order and stops at the first problem. An action outside
     * C, U and D is rejected, ignoring case.
     */
    private void validityRequest(EPDMCUDRequest request) {
        if (null == request)
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epml-mservice", new Object[0]));
        if (StringUtils.isEmpty(request.getModel())) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入要查询的模型编码或ID。", "DataModelCUDServiceImpl_7", "epm-epml-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(request.getApp())) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入调用方应用编码", "DataModelCUDServiceImpl_8", "epm-epml-mservice", new Object[0]));
        }
        if (request.getApp().length() > 50) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("app参数长度不能超过50。", "DataModelCUDServiceImpl_12", "epm-epml-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(request.getAction())) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, ResManager.loadKDString("请传入操作类型", "DataModelCUDServiceImpl_9", "epm-epml-mservice", new Object[0]));
        }
        if (!(request.getAction().equalsIgnoreCase("C") || request.getAction().equalsIgnoreCase("U") || request.getAction().equalsIgnoreCase("D"))) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("服务不支持操作类型%s。", "DataModelCUDServiceImpl_10", "epm-epml-mservice", new Object[0]), request.getAction()));
        }
    }

    private void updateQueryTaskStatus(Long CUDid, String status) {
        // The status write runs on the shared EPBS_COMMON pool, so callers do not wait for it and
        // it runs outside their own transaction.
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).execute(() -> DataModelCURDServiceHelper.updateQueryTaskStatus(CUDid, status, null, false));
    }

    /**
     * The exception message always replaces the response message. The code changes only for an
     * EpbsDBException with a non-empty error code, which must parse as an integer. Any other
     * exception keeps the response's existing code, 500 in every caller here.
     */
    public static void errorCode(Exception e, EPDMDataResponse<?> response) {
        response.setMessage(e.getMessage());
        if (e instanceof EpbsDBException) {
            EpbsDBException exception = (EpbsDBException) e;
            if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(exception.getErrorCode().getCode())) {
                response.setCode(Integer.parseInt(exception.getErrorCode().getCode()));
            }
        }
    }
}
