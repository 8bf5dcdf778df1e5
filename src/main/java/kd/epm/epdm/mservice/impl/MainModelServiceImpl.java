/*
 * Implements the data-model service: it creates or saves a model definition, adds and deletes its
 * fields, edits its name and catalog, and resyncs models into resources. Each public method reads
 * a loosely typed parameter map, and most of them return an EPDMDataResponse that starts at code
 * 500 "ERROR" and is set to 200 only on success. Models without a physical table get no table
 * build; iscWithoutTableReverse rebuilds their resource from the saved field rows in a background
 * task instead. Other models get a table through createTable. iscReverse links an existing table
 * to a resource, and iscReverseBatch repeats that for many models.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.business.integratedmode.EmrIntegratedModelHelper;
import kd.epm.epdm.mservice.MainModelService;

/**
 * 数据模型服务：模型创建、字段维护与资源同步
 **/
@SDKMsService
public class MainModelServiceImpl implements MainModelService {

    /**
     * Shared logger. The catch blocks and the background resync task log the full exception here,
     * while the response carries only the message.
     */
    private final static Log log = LogFactory.getLog(MainModelServiceImpl.class);

    /**
     * 创建模型
     * @param params 参数表
     *               type：模型类型
     *               number：模型编码
     *               name：模型名称
     *               DDLCkByTable：新建模型后，构建ck表时，按物理表建表
     *               compatible：是否兼容处理（处理长度大于64的字符）
     *               link： 数据库连接，为空时按模型类型取默认连接
     *               remark:模型描述
     *               details：模型字段
     *                  field：字段编码
     *                  fieldname：字段名称
     *                  remark：备注
     *                  dataType：字段类型
     *                  precision：长度
     *                  scale：精度
     *                  primarykey：是否主键
     *                  notempty：不能为空
     *                  needbase：是否基础核算维度
     *                  charencod：字符编码
     *                  defvalue：默认值
     *                  aggtype ：汇总方式
     * @return
     */
    @Override
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        // Starts as a failure so every early return below reports 500. Code and message are
        // overwritten only once the model is saved and its table or resource step has run.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        if (null == params || params.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "MainModelServiceImpl_1", "epm-epml-mservice", new Object[0]));
            return response;
        }
        try {
            // DataStruct and DataComb models are treated as resources without a physical table:
            // they default to the DB route key as their link and later skip table creation. For
            // example, type DataComb makes isDataStruct true here, whereas save tests DataStruct
            // alone.
            boolean isDataStruct = ResourceTypeEnum.get(D.s(params.get("type"))) == ResourceTypeEnum.DataStruct  || ResourceTypeEnum.get(D.s(params.get("type"))) == ResourceTypeEnum.DataComb;
            String linkNumber ;
            // A non-empty explicit link wins; otherwise table-less models use the DB route key and
            // others use the ClickHouse link from EPDMConstant.
            if(params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
                linkNumber = (String) params.get("link");
            }else{
                linkNumber = isDataStruct ? EPDMConstant.getDBRoute().getRouteKey() : EPDMConstant.getClickHouseLink();
            }
            // Written back into the caller's map so that saveModel, which receives this same map,
            // can see the chosen link.
            params.put("databaselink",linkNumber);
            // 保存模型
            String number = (String) params.get("number");
            StringBuilder message = new StringBuilder();
            DynamicObject dmObject;
            // Cleared only for an existing table-less model; it is passed to
            // iscWithoutTableReverse as its add flag.
            boolean isAdd = true;
            // 模型存在
            if (MainModelCreateServiceHelper.exists(number)) {
                dmObject = MainModelCreateServiceHelper.getDataModel(number);
                if (isDataStruct) {
                    // 异常提示：模型编码%1$s已经存在。
                    isAdd=false;
                    message.append(String.format(ResManager.loadKDString("模型编码%1$s已经存在。",  "MainModelServiceImpl_9", "epm-epml-mservice", new Object[0]), number));
                } else {
                    // 异常提示：模型编码%s已经存在，尝试建表。
                    message.append(String.format(ResManager.loadKDString("模型编码%s已经存在，尝试建表。",  "MainModelServiceImpl_2", "epm-epml-mservice", new Object[0]), number));
                }
            } else {
                // Number checks run only for new models. For example, a 51-character number
                // throws, and the catch below turns that into a 500 response.
                if (StringUtils.isEmpty(number)) {
                    // 异常提示：模型编码不能为空。
                    throw new KDBizException(ResManager.loadKDString("模型编码不能为空。",  "MainModelServiceImpl_3", "epm-epml-mservice", new Object[0]) );
                }
                if (number.length() > 50) {
                    // 异常提示：模型编码%s不能超过50个字符。
                    throw new KDBizException(String.format(ResManager.loadKDString("模型编码%s不能超过50个字符。",  "MainModelServiceImpl_4", "epm-epml-mservice", new Object[0]), number) );
                }
                // 保存模型
                dmObject = TXUtils.requiresNewFunc(tx -> MainModelCreateServiceHelper.saveModel(params));
            }

            // 建表
            if(isDataStruct){
                // 资源数据结构，不建表，建资源
                iscWithoutTableReverse(dmObject,isAdd);
                // Reported OK at once; the resource build happens inside the background task, so
                // its failure only reaches the log.
                response.setMessage("OK");
            }else{
                // DDL_CK_BY_TABLE: true 按表批量操作；false 按条处理
                ThreadCache.put("DDLCkByTable", D.x(params.get("DDLCkByTable")));
                // 获取DBRoute
                String dbRoute   = EPDMConstant.getDBRoute().getRouteKey();
                // createTable receives the model id, the chosen link and the DB route. No
                // default-value map is passed here, whereas save passes the defvalue map it
                // collected.
                TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.createTable(EpdmDatamodelEnum.id.getLong(dmObject), linkNumber, dbRoute, null));

                // The "already exists, trying to build the table" note is kept as the message even
                // though the code becomes 200.
                if(message.length()>0) {
                    response.setMessage(message.toString());
                }else {
                    response.setMessage("OK");
                }
            }
            response.setCode(200);
            response.setData(new HashMap<>());
            // Id and number come from the saved or reused model row, so callers get the stored
            // values even when the model already existed.
            response.getData().put("id", EpdmDatamodelEnum.id.getLong(dmObject));
            response.getData().put("number", EpdmDatamodelEnum.number.getString(dmObject));
            return response;
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            response.setCode(500);
            response.setMessage(e.getMessage());
            return response;
        }
    }

    /**
     * 模型同步
     * @param params model：模型ID，link：数据库连接，为空取模型数据库连接，DDLCkByTable：按物理表更新字段
     * @return
     */
    @Override
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> params) {
        // Builds a resource over a table-backed model's physical table, then records the new
        // resource id through updateDmPresetDataModelId or updateDmPresetDataByCk.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        // model must hold a Long. A non-empty link passed in is preferred over the link stored for
        // the model.
        Long modelId = (Long) params.get("model");
        String linkNumber = null;
        // 优先使用传入的数据库地址
        if(params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
            linkNumber = (String) params.get("link");
        }else {
            // 查询表获取数据库地址
            linkNumber = EPDMConstant.getDatabaseLink(modelId);
        }
        if (!params.containsKey("model") || null ==  params.get("model")) {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
            return response;
        }
        // 查询模型数据
        DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(),
                new QFilter[]{new QFilter(EpdmDatamodelEnum.id.name(), "=", modelId)});
        if (null == dmObject) {
            response.setMessage(String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。", "DataModelCURDServiceHelper_7", "epm-epml-business", new Object[0]), modelId));
            return response;
        }
        // 数据状态，无需走此方法
        boolean isDataStruct = ResourceTypeEnum.get(D.s(dmObject.get("type"))) == ResourceTypeEnum.DataStruct;
        if(isDataStruct) {
            response.setCode(200);
            response.setMessage("OK");
            return response;
        }
        // 查询链接配置
        DynamicObject cfg =MainModelServiceHelper.getLink(linkNumber);
        // When the link has no config row, or its database_type is "self" in any letter case, the
        // helper's suffix is appended to the stored table name. For example, t_sales on a self
        // link becomes t_sales plus the suffix; other links use the name as stored.
        String table = EpdmDatamodelEnum.table.getString(dmObject);
        if(null ==cfg ){
            table = table + MainModelCreateServiceHelper.getTableNameSuffix();
        }else {
            if("self".equalsIgnoreCase(cfg.getString("database_type")) ) {
                table = table + MainModelCreateServiceHelper.getTableNameSuffix();
            }
        }

        StringBuilder msg = new StringBuilder();
        try {
            // 构建资源并关联字段
            List<Map<String, Object>> res = ResEditorUtil.buildResModel(cfg, table, dmObject );
            // Only the first build result is used. Its id marks success; when the id is absent,
            // its error text is returned with doubled CRLF pairs collapsed, and the code stays
            // 500.
            if (null != res && !res.isEmpty()) {
                Map<String, Object> map = res.get(0);
                Long id = (Long) map.get("id");
                if (id == null) {
                    msg.append(((String) map.get("error")).replace("\r\n\r\n", "\r\n")).append("\n\n");
                    response.setMessage(msg.toString());
                } else {
                    // With DDLCkByTable off, the field rows are updated by model id alone. With it
                    // on, updateDmPresetDataByCk also receives the model row and the link.
                    boolean ddlCkByTable = D.x(params.get("DDLCkByTable"));
                    // Copied to an effectively final local because linkNumber is reassigned above,
                    // so the lambda cannot capture it directly.
                    String _linkNumber = linkNumber;
                    // 启用新数据模型
                    TXUtils.requiresNew(tx -> {
                        if(!ddlCkByTable) {
                            MainModelCreateServiceHelper.updateDmPresetDataModelId(modelId, id);
                        }
                        else{
                            MainModelCreateServiceHelper.updateDmPresetDataByCk(dmObject,id, _linkNumber);
                        }
                    });
                    // Runs after the TXUtils block and outside it, and uses the possibly suffixed
                    // table name.
                    MainModelCreateServiceHelper.updateIscAclTable(table);
                    response.setCode(200);
                    response.setMessage("OK");
                    response.setData(map);
                }
            }else {
                // A null or empty build result leaves code 500 with this fixed message.
                response.setMessage("IscResourceBuildService#buildTableModel NULL");
            }
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * 查询模型字段
     * @param params model：模型ID，compatible：是否兼容处理，cols：指定字段名称列表，为空返回全部
     * @return
     */
    @Override
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
        // compatible defaults to false when absent. cols is honoured only when it is a List; any
        // other type behaves like a null cols.
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(500, "ERROR");
        if (!params.containsKey("model") || null ==  params.get("model")) {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
            return response;
        }
        boolean compatible = false;
        if(params.containsKey("compatible")){
            compatible = D.x(params.get("compatible"));
        }
        Long modelId = (Long) params.get("model");
        List<String> cols = null;
        if(params.containsKey("cols") && null != params.get("cols")){
            Object obj = params.get("cols");
            if(obj instanceof List){
                cols = (List<String>) obj;
            }
        }

        try{
            // Query failures are logged and returned as the message with code 500; data is set
            // only on success.
            List<Map<String,Object>> maps = MainModelFieldServiceHelper.queryDetails(modelId, compatible, cols);
            response.setData(maps);
            response.setCode(200);
            response.setMessage("OK");
        }catch (Exception e){
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * 删除字段
     * @param params model：模型ID，field：需要删除的字段列表或者字符串，reBuildTable：true时，DDL变更删除字段
     *               link：数据库连接，为空取模型数据库连接
     *               dbRoute：数据库路由
     * @return
     */
    @Override
    public EPDMDataResponse<String> delField(Map<String, Object> params) {
        // Requires both model and field. field may be a single String or a List, and both become a
        // set, so a name given twice is deleted once.
        EPDMDataResponse<String> response = new EPDMDataResponse<>(500, "ERROR");
        if (!params.containsKey("model") || null ==  params.get("model")) {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
            return response;
        }
        Long modelId = (Long)params.get("model");
        if(!params.containsKey("field") || null ==  params.get("field")){
            response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice", new Object[0]));
            return response;
        }
        Set<String> fields = new HashSet<>(8);
        Object obj = params.get("field");
        if(obj instanceof List){
            fields.addAll((List<String>) obj);
        } else {
            fields.add((String) obj);
        }
        String linkNumber;
        String dbRoute;
        // Link and route are resolved only when reBuildTable is set, because only the delete
        // overload that also takes them needs them; otherwise both stay null.
        boolean reBuildTable = D.x(params.get("reBuildTable"));
        if(reBuildTable){
            if(params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))){
                linkNumber = (String) params.get("link");
            }else{
                linkNumber = EPDMConstant.getDatabaseLink(modelId);
            }
            // dbRoute stays null when it is not given; no default route is looked up here.
            if(params.containsKey("dbRoute") && null != params.get("dbRoute")){
                dbRoute = (String) params.get("dbRoute");
            }else{
                dbRoute = null;
            }
        } else {
            dbRoute = null;
            linkNumber = null;
        }
        try{
            QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
            // The model is read before the delete so its type is known afterwards. A missing model
            // just makes isDataStruct false, and the delete still runs.
            DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
            // 是否为数据状态
            boolean isDataStruct = null !=dm && ResourceTypeEnum.get(EpdmDatamodelEnum.type.getString(dm)) == ResourceTypeEnum.DataStruct;
            // reBuildTable selects the overload that also receives link and route, matching the
            // doc note that true drops the column by DDL.
            TXUtils.requiresNew(tx -> {
                // 物理库删除字段
                if(reBuildTable) {
                    MainModelFieldServiceHelper.delete(modelId, linkNumber, dbRoute, fields);
                }else{
                    MainModelFieldServiceHelper.delete(modelId, fields);
                }
            });
            // The resync runs on a pool thread, so it is handed over once the delete has committed.
            if(isDataStruct){
                iscWithoutTableReverse(dm,false);
            }
            // Returns the requested names as JSON, not a list of names confirmed deleted; their
            // order follows the HashSet.
            response.setData(JSON.toJSONString(fields));
            response.setCode(200);
            response.setMessage("OK");
        }catch (Exception e){
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * 添加字段，字段必填项：field：字段名称，
     * 可选字段：fieldname：字段名称，remark：备注，dataType：字段类型，precision：长度，scale：精度，primarykey：主键，
     * notempty：不能为空，needbase：基础核算维度，charencod：字符编码，defvalue：默认值,updateTable:互斥字段, aggtype : 汇总方式
     * @param params model：模型ID
     *               link：数据库连接，为空取模型数据库连接
     *               dbRoute：数据库路由
     *               field：需要添加的字段列表或者单个字段信息
     * @return
     */
    @Override
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params) {
        // field may be one Map or a List of Maps; any other type leaves the list empty before add
        // is called.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        Long modelId = (Long)params.get("model");
        String linkNumber = null;
        if(params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))){
            linkNumber = (String) params.get("link");
        }else{
            linkNumber = EPDMConstant.getDatabaseLink(modelId);
        }

        if (!params.containsKey("model") || null ==  params.get("model")) {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
            return response;
        }
        String dbRoute = null;
        // dbRoute stays null when absent; the link, by contrast, falls back to the model's stored
        // link.
        if(params.containsKey("dbRoute") && null != params.get("dbRoute")){
            dbRoute = (String) params.get("dbRoute");
        }

        List<Map<String, Object>> fields = new ArrayList<>(8);
        if(params.containsKey("field") && null != params.get("field")){
            Object obj = params.get("field");
            if(obj instanceof Map){
                fields.add((Map<String, Object>) obj);
            }else if(obj instanceof List){
                fields.addAll((List<Map<String, Object>>) obj);
            }
        }

        try{
            // Effectively final copies so that the add lambda can capture the link and the route.
            String _linkNumber = linkNumber;
            String _dbRoute = dbRoute;

            QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
            // The model is read up front only to learn whether it is DataStruct; a missing model
            // still reaches add.
            DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
            // 是否为数据状态
            boolean isDataStruct = null != dm && ResourceTypeEnum.get(EpdmDatamodelEnum.type.getString(dm)) == ResourceTypeEnum.DataStruct;

            // add is called with its last argument set to true, and the rows it returns supply the
            // response data.
            DynamicObject[] dys = TXUtils.requiresNewFunc(tx -> {
                return MainModelFieldServiceHelper.add(modelId, _linkNumber, _dbRoute, fields, true);
            });
            // The resync runs on a pool thread, so it is handed over once the add has committed.
            if(isDataStruct) {
                iscWithoutTableReverse(dm,false);
            }
            // Only the first returned field row goes into the response, so when several fields are
            // added callers see just that one.
            response.setData(EpdmDmPresetEnum.get().getMap(dys[0]));
            response.setCode(200);
            response.setMessage("OK");
        }catch (Exception e){
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * 批量模型同步
     * @param params link：数据库地址，models：模型List，appid:IDS应用ID必填项，top：前N个模型ID
     * @return
     */
    @Override
    public EPDMDataResponse<List<Long>> iscReverseBatch(Map<String, Object> params) {
        // The data lists only models whose single resync returned 200. Models without a preset
        // resource, or whose resync failed, are left out, and once appid is present a completed
        // batch reports 200.
        EPDMDataResponse<List<Long>> response = new EPDMDataResponse<>(500, "ERROR");
        String linkNumber = null;
        if( params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))){
            linkNumber = (String) params.get("link");
        }

        String appid = D.s(params.get("appid"));
        if(StringUtils.isEmpty(appid)){
            response.setMessage("ERROR:appid is null.");
            return response;
        }

        Object obj = params.get("models");
        // top only limits the appid-wide query, where it takes the N highest ids via "id desc". A
        // value of 0 or less, or a models list, means no limit.
        int top = -1;
        if(params.containsKey("top")){
            top = D.i(params.get("top"));
        }

        DynamicObjectCollection dys ;
        // An explicit models list is still narrowed to the given appid and to tableexists 1, so
        // ids from another app or without a built table are dropped.
        if(obj instanceof List){
            List<Long> objs = (List<Long>) obj;
            QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "in", objs);
            filter.and(new QFilter(EpdmDatamodelEnum.appid.s(), "=", appid));
            // 建表成功后，标识位tableexists字段才变成1
            filter.and(new QFilter(EpdmDatamodelEnum.tableexists.s(), "=", "1"));

            dys = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
        }else{
            QFilter filter = new QFilter(EpdmDatamodelEnum.appid.s(), "=", appid);
            filter.and(new QFilter(EpdmDatamodelEnum.tableexists.s(), "=", "1"));
            if(top > 0) {
                dys = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter}, "id desc", top);
            }else {
                dys = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
            }
        }
        // When no model matches, the data stays null while the code is still 200.
        if(null != dys && !dys.isEmpty()){
            response.setData(new ArrayList<>(dys.size()));
            List<Long> modelIdList = new ArrayList<>(dys.size());
            for(DynamicObject dy : dys){
                modelIdList.add(EpdmDatamodelEnum.id.getLong(dy));
            }
            // 判断模型是否已有预置资源
            Map<Long, Long> dataModelResMainIdMap = DataModelPresetHelper.getDataModelResMainIdMap(modelIdList);
            for(DynamicObject dy : dys){
                long model = EpdmDatamodelEnum.id.getLong(dy);
                if(!dataModelResMainIdMap.containsKey(model)){
                    continue;
                }
                // A batch-wide link applies to every model; otherwise each model's stored link is
                // looked up separately.
                String modellinkNumber = linkNumber;
                if(StringUtils.isEmpty(modellinkNumber)){
                    modellinkNumber = EPDMConstant.getDatabaseLink(model);
                }
                // Only link and model are passed, so each resync runs with DDLCkByTable absent.
                Map<String, Object> param = new HashMap<>(4);
                param.put("link", modellinkNumber);
                param.put("model", model);
                EPDMDataResponse<Map<String, Object>> res = iscReverse(param);
                if(res.getCode()==200 ){
                    response.getData().add(model);
                }
            }
        }
        response.setCode(200);
        response.setMessage("OK");
        return response;
    }

    /**
     * Resolves the model, loads its field rows, and hands the primary-key fields and params to
     * EtlUtil.getSysPrimaryKey. Validation failures throw KDBizException rather than returning a
     * response.
     */
    @Override
    public String getSysPrimaryKey(String model, Map<String, Object> params) {
        // 模型ID或编码
        if (StringUtils.isEmpty(model)) {
            throw new KDBizException(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
        }
        // 主键参数列表
        if (null == params || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("主键参数列表不能为空。", "MainModelServiceImpl_7", "epm-epml-mservice", new Object[0]));
        }
        QFilter qFilter;
        // A numeric string is tried as an id first, then as a number if no model has that id. For
        // example, "1001" matches id 1001, or else number "1001"; non-numeric strings are looked
        // up by number only.
        if (StringUtils.isNumeric(model)) {
            qFilter = new QFilter("id", "=", D.l(model));
        } else {
            qFilter = new QFilter("number", "=", model);
        }
        // Selects only id, number, type and table, which is enough to find the model id for the
        // field query.
        String selectFields = EpdmDatamodelEnum.id + "," + EpdmDatamodelEnum.number + "," + EpdmDatamodelEnum.type + "," + EpdmDatamodelEnum.table;
        DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), selectFields, new QFilter[]{qFilter});
        if (modelObject == null) {
            if (StringUtils.isNumeric(model)) {
                qFilter = new QFilter("number", "=", model);
                modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), selectFields, new QFilter[]{qFilter});
            }
            if (modelObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。", "DataModelCURDServiceHelper_7", "epm-epml-business", new Object[0]), model));
            }
        }
        long modelId = EpdmDatamodelEnum.id.getLong(modelObject);
        qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{qFilter});
        // A model with no field rows throws rather than producing an empty key.
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
        	return EtlUtil.getSysPrimaryKey(EtlUtil.getPkFields(dynamicObjects),params);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("关系模型%s未找到字段定义。", "MainModelServiceImpl_8", "epm-epml-mservice", new Object[0]), model));
        }
    }

    /**
     * Rebuilds the resource of a table-less model from its stored definition. Only the id of the
     * passed row is used; the model is reloaded inside the task so the saved name, catalog and
     * fields are what get published.
     */
    private void iscWithoutTableReverse(DynamicObject dy,boolean isAdd) {
        EpbsThreadPools.commonExecute(() -> {
            try {
                DynamicObject dm = BusinessDataServiceHelper.loadSingle(EpdmDatamodelEnum.id.getLong(dy),
                        EpdmDatamodelEnum.getFormId());
                String tableName = EpdmDatamodelEnum.table.getString(dm);
                Object name = EpdmDatamodelEnum.name.getObject(dm);
                String remark = EpdmDatamodelEnum.remark.getString(dm);
                String resType = EpdmDatamodelEnum.type.getString(dm);
                long mainId = EpdmDatamodelEnum.id.getLong(dm);
                // The catalog is loaded from iscx_catalog using the model's catalog id.
                DynamicObject catalog = BusinessDataServiceHelper.loadSingle(EpdmDatamodelEnum.catalog.getLong(dm), "iscx_catalog");
                // Field rows are queried in id order and then re-sorted so rows labelled "1" come
                // last while each group keeps id order. For example, ids 3, 1 and 2, with 2
                // labelled, end up as 1, 3, 2.
                DynamicObjectCollection objects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),EpdmDmPresetEnum.get().selectFields(),
                        new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(),"=",mainId)},"id");
                // label为1的字段排在后面，其余按id排序
                objects.sort(Comparator.comparingLong((DynamicObject o) -> "1".equalsIgnoreCase(EpdmDmPresetEnum.label.getString(o)) ? 1 : 0)
                        .thenComparingLong(EpdmDmPresetEnum.id::getLong));
                // mainId is passed twice, false and "epm" are fixed, and isAdd is the caller's
                // flag.
                MainModelCreateServiceHelper.iscReverse(isAdd, tableName, name, catalog, resType, remark, objects, mainId, false, "epm", mainId);
            }catch (Exception e){
                // Failures in the task are only logged; by then the caller has already built its
                // response.
                log.error(e.getMessage(),e);
            }
        });
    }

    /**
     * 修改基本信息
     * @param params 模型参数
     *  model：模型ID
     *  name ： 模型名称
     *  catalog：资源目录ID
     * @return
     */
    @Override
    public EPDMDataResponse<String> modifyinfo(Map<String, Object> params) {
        // Updates the preset resource first, if one exists, and then the model itself, each in its
        // own TXUtils.requiresNew call. name and catalog are passed through unchecked, and
        // exceptions are not caught here.
        EPDMDataResponse<String> response = new EPDMDataResponse<>(500, "ERROR");

        Long modelId = (Long)params.get("model");
        Object name = params.get("name");
        Long catalog = (Long) params.get("catalog");

        if (IDUtils.isNull(modelId)) {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
            return response;
        }

        Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(modelId));

        // An empty map gives 0L. The resource is updated only if that id passes IDUtils.isNotNull
        // and an epdm_dm row with it exists.
        Long resMainId = MapUtils.isNotEmpty(idMap) ? D.l(idMap.get(modelId)) : 0L;
        if (IDUtils.isNotNull(resMainId) &&
                QueryServiceHelper.exists("epdm_dm", resMainId)) {
            TXUtils.requiresNew(tx -> ResEditorUtil.updateResource(resMainId, name, catalog));
        }

        TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.updateModel(modelId, name, catalog));

        response.setCode(200);
        response.setMessage("OK");
        return response;
    }

    /**
     * 基于EMR平台为mb创建智能报表关联模型
     * @param dataModelId 数据模型id
     * @param bizModelId 智能报表业务模型id
     * @return
     */
    @Override
    public EPDMDataResponse<Boolean> saveUnionModelFromEmr(Long dataModelId, Long bizModelId) {
        // Code and message follow the helper's boolean, which is also returned as the data.
        boolean saved = EmrIntegratedModelHelper.saveFromEmr(dataModelId, bizModelId);
        EPDMDataResponse<Boolean> response = new EPDMDataResponse<>(saved ? 200 : 500, saved ? "OK" : "ERROR");
        response.setData(saved);
        return response;
    }

    /**
     * 创建 | 同步模型，如果模型存在则添加字段，否则创建模型
     * @param params 参数表
     * @return
     */
    @Override
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> params) {
        // Unlike create, save also changes an existing model. If its table holds data, only new
        // fields may be added and any changed field is refused; an empty table is dropped and
        // rebuilt from the new definition.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");
        // Data is created up front because the path for a table with data puts id and number into
        // it.
        response.setData(Maps.newHashMap());
        if (null == params || params.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "MainModelServiceImpl_1", "epm-epml-mservice", new Object[0]));
            return response;
        }
        // details must be a non-empty List; a missing or differently typed value returns the
        // field-required message.
        if (!(params.get("details") instanceof List)) {
            response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice", new Object[0]));
            return response;
        }
        List<Map<String, Object>> details = (List<Map<String, Object>>) params.get("details");
        if (details.isEmpty()) {
            response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice", new Object[0]));
            return response;
        }
        try {
            // Collects each non-empty defvalue by field name for createTable; if a field name
            // repeats, the later row's value overwrites the earlier one.
            Map<String, String> defValMap = new HashMap<>(8);
            for (Map<String, Object> row : details) {
                String defValue = D.s(row.get("defvalue"));
                if (StringUtils.isNotEmpty(defValue)) {
                    defValMap.put((String) row.get("field"), defValue);
                }
            }
            // Only DataStruct counts as table-less here, so a DataComb model gets the ClickHouse
            // link and a table, unlike in create.
            boolean isDataStruct = ResourceTypeEnum.get(D.s(params.get("type"))) == ResourceTypeEnum.DataStruct;
            String linkNumber;
            if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
                linkNumber = (String) params.get("link");
            }else {
                linkNumber = isDataStruct ? EPDMConstant.getDBRoute().getRouteKey() : EPDMConstant.getClickHouseLink();
            }
            params.put("databaselink",linkNumber);
            // 保存模型
            String number = (String) params.get("number");
            if (StringUtils.isEmpty(number)) {
                // 异常提示：模型编码不能为空。
                throw new KDBizException(ResManager.loadKDString("模型编码不能为空。",  "MainModelServiceImpl_3", "epm-epml-mservice", new Object[0]) );
            }
            if (number.length() > 50) {
                // 异常提示：模型编码%s不能超过50个字符。
                throw new KDBizException(String.format(ResManager.loadKDString("模型编码%s不能超过50个字符。",  "MainModelServiceImpl_4", "epm-epml-mservice", new Object[0]), number) );
            }
            // 获取DBRoute
            String dbRoute   = EPDMConstant.getDBRoute().getRouteKey();
            DynamicObject dmObject;
            // False by default, because existing models are reused; only the new-model branch sets
            // it.
            boolean isAdd=false;
            // 模型存在
            if (MainModelCreateServiceHelper.exists(number)) {
                dmObject = MainModelCreateServiceHelper.getDataModel(number);
                String table = EpdmDatamodelEnum.table.getString(dmObject);
                // 表名中@之前的部分为基本表名
                int pos = table.indexOf("@");
                if (pos > 0) {
                    table = table.substring(0, pos);
                }
                long modelId = EpdmDatamodelEnum.id.getLong(dmObject);
                // Table-less models keep count 0, so they skip the data check and always take the
                // rebuild branch.
                int count = 0;
                if (!isDataStruct) {
                    // 查询模型的数据
                    count = MainModelCreateServiceHelper.hasData(modelId, null, linkNumber, dbRoute);
                }
                if (count > 0) {
                    // 模型关联的物理表数据不为空，不允许修改结构。
                    // 获取模型的字段
                    QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                            EpdmDmPresetEnum.get().selectFields(),
                            new QFilter[]{qFilter});
                    // Existing fields are keyed by field code so each detail row can be matched
                    // against its stored definition.
                    Map<String, DynamicObject> fieldMap = new HashMap<>(dynamicObjects.size());
                    for (DynamicObject dy : dynamicObjects) {
                        fieldMap.put(EpdmDmPresetEnum.field.getString(dy), dy);
                    }
                    // 需要添加的字段列表
                    List<Map<String, Object>> addList = new ArrayList<>(8);
                    // 修改字段参数的，非修改字段长度精度
                    boolean noChanged = true;
                    // A null field name returns 500 before anything is saved.
                    for (Map<String, Object> row : details) {
                        Object fieldValue = row.get("field");
                        if (null == fieldValue) {
                            response.setMessage(ResManager.loadKDString("字段名称不能为空。", "MainModelServiceImpl_11", "epm-epml-mservice", new Object[0]));
                            return response;
                        }
                        // Each name is either an existing field, compared by noChanged with its
                        // stored row, or a new one queued for adding. After the first changed
                        // field no further rows are compared, but new ones are still queued.
                        String field = fieldValue.toString();
                        // 已经存在的字段：修改字段
                        if (fieldMap.containsKey(field)) {
                            // 是否修改字段
                            if (noChanged) {
                                // 修改字段参数的，非修改字段长度精度
                                noChanged = MainModelFieldServiceHelper.noChanged(fieldMap.get(field), row);
                            }
                        } else {
                            // 需要添加的字段
                            addList.add(row);
                        }
                    }
                    // 修改结构报错 提示
                    if (!noChanged) {
                        // Refused before any add or preset save, so a rejected request leaves the
                        // model and its populated table unchanged.
                        response.setMessage(ResManager.loadKDString("模型关联的物理表不为空，不支持修改模型结构，请联系管理员删除数据后再进行修改。",
                                "MainModelServiceImpl_10",
                                "epm-epml-mservice",
                                new Object[0]));
                        return response;
                    }

                    // 添加字段
                    if (!addList.isEmpty()) {
                        // New fields are added to the populated table first; saveDmPreset then
                        // stores the rest of params on the model.
                        TXUtils.requiresNew(tx -> MainModelFieldServiceHelper.add(modelId, linkNumber, dbRoute, addList, true));
                    }

                    // 更新数据模型，修改字段长度、精度列表
                    TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.saveDmPreset(dmObject, params));

                    response.setCode(200);
                    response.setMessage("OK");
                    response.getData().put("id", EpdmDatamodelEnum.id.getLong(dmObject));
                    response.getData().put("number", EpdmDatamodelEnum.number.getString(dmObject));
                    return response;
                } else {
                    // 空表可以删除重建
                    if (!isDataStruct) {
                        // 删除物理表
                        MainModelCreateServiceHelper.dropTable(table, linkNumber, dbRoute);
                    }
                    // 保存模型
                    TXUtils.requiresNew(tx -> {
                        // 保存模型
                        MainModelCreateServiceHelper.saveDmPreset(dmObject, params);
                        // tableexists is set to false so that queries filtering on tableexists 1,
                        // such as iscReverseBatch, skip this model until its table is rebuilt.
                        if (null != dmObject) {
                            dmObject.set(EpdmDatamodelEnum.tableexists.s(), false);
                            SaveServiceHelper.save(new DynamicObject[]{dmObject});
                        }
                    });
                }
            } else {
                // Only a brand-new model sets isAdd, which is passed on to iscWithoutTableReverse
                // for table-less types.
                isAdd=true;
                // 保存模型
                dmObject = TXUtils.requiresNewFunc(tx -> MainModelCreateServiceHelper.saveModel(params));
            }
            // 建表
            if(isDataStruct){
                // 资源数据结构，不建表，建资源
                iscWithoutTableReverse(dmObject,isAdd);
                response.setMessage("OK");
            }else{
                // DDL_CK_BY_TABLE: true 按表批量操作；false 按条处理
                ThreadCache.put("DDLCkByTable", D.x(params.get("DDLCkByTable")));
                // Unlike create, the collected default values are passed to createTable, and no
                // existing-model note goes into the message.
                TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.createTable(EpdmDatamodelEnum.id.getLong(dmObject), linkNumber, dbRoute, defValMap));
                response.setMessage("OK");
            }
            response.setCode(200);
            // Replaces the map created at the start with a fresh one that holds only id and
            // number.
            response.setData(new HashMap<>());
            response.getData().put("id", EpdmDatamodelEnum.id.getLong(dmObject));
            response.getData().put("number", EpdmDatamodelEnum.number.getString(dmObject));
            return response;
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            // Any exception from the steps above, including the KDBizException number checks, ends
            // here as a 500 carrying its message.
            response.setCode(500);
            response.setMessage(e.getMessage());
            return response;
        }
    }
}
