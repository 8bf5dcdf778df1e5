/*
 * Turns stored ETL task records and caller parameters into data-integration and data-return runs.
 * submitDITask loads a task by number and builds an IntegrateEntity: setClearValues fills its
 * dimension values from run parameters, filter variables and fixed default mappings, and the
 * result goes to DIIntegrateDispatcher2. exeDIIntegrationBat turns a serialized batch message into
 * a DIIntegrateContext and runs the service matching its target type on an EpbsThreadPools pool.
 * runningEtlTask and runningEtlTask2 check that the task is deployed, merge caller values into the
 * task's own parameters and call startIscxJob. createEtlTask validates a parameter map and saves a
 * new draft task.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.consumer.DIIntegrationBatConsumer;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromExService;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromService;
import kd.epm.epdm.business.di.datatrace.DataTraceFrom;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.service.DIEntriesIntegrationService;
import kd.epm.epdm.business.di.service.DIExBcmIntegrationService;
import kd.epm.epdm.business.di.service.DIExIntegrationService;
import kd.epm.epdm.business.di.service.DIIntegrateDispatcher2;
import kd.epm.epdm.business.di.service.DIIntegrationService;
import kd.epm.epdm.business.di.service.DITableIntegrationService;
import kd.epm.epdm.business.di.service.IntegrateEntity;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.mservice.EtlTaskMsService;

import org.apache.http.HttpStatus;

@SDKMsService
public class EtlTaskMsServiceImpl implements EtlTaskMsService {

    /**
     * The logger is obtained for DIIntegrationBatConsumer, not for this class, so messages from
     * this service appear under that consumer's logger name.
     */
    private static final Log LOG = LogFactory.getLog(DIIntegrationBatConsumer.class);

    /**
     * The task's apptar field picks the build mode: a non-empty app uses the multi-select builder
     * with model and business model, and an empty one uses the table builder. saveDiConfig runs on
     * the loaded record before either builder reads it.
     */
    @Override
    public void submitDITask(Map<String, Object> params) {

        // The same "number" parameter is used again by both builders to find the DI scheme, so the
        // task and its scheme must share one number.
        QFilter taskFilter = new QFilter("number", "=", D.s(params.get("number")));
        DynamicObject etlTaskInfo = BusinessDataServiceHelper.loadSingle("epdm_etl_task", new QFilter[]{taskFilter});
        EPDMETLTaskHelper.saveDiConfig(etlTaskInfo);
        String app = etlTaskInfo.getString("apptar");

        IntegrateEntity intEntity = null;
        if (StringUtils.isNotEmpty(app)) {
            intEntity = buildIntegrateEntityMulti(etlTaskInfo, params);
        } else {
            intEntity = buildIntegrateEntityTable(etlTaskInfo, params);
        }
        DIIntegrateDispatcher2.submitTaskDistribute(intEntity);
    }

    /**
     * 构造集成上下文数据（简单模式）
     * @param etlTaskInfo
     * @param params
     * @return
     */
    public IntegrateEntity buildIntegrateEntityTable(DynamicObject etlTaskInfo, Map<String, Object> params){
        // 方案
        QFilter schemeFilter = new QFilter("number", "=", D.s(params.get("number"))).and(
                new QFilter("status", "=", "1"));
        // Only an enabled scheme (status "1") matches, and the result is used without a null
        // check, so this path requires such a scheme to exist.
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,number", new QFilter[]{schemeFilter});
        // 上下文参数
        IntegrateEntity intEntity = new IntegrateEntity();
        // Table mode has no EPM model or business model, so both pairs carry the placeholder id 0
        // and an empty number.
        intEntity.setModel(Pair.onePair(0L, ""));
        intEntity.setBusModel(Pair.onePair(0L, ""));
        intEntity.setScheme(Pair.onePair(scheme.getLong("id"), scheme.getString("number")));
        intEntity.setBatNo(D.s(params.get("batchNo"))); // 批次号

        // For an EMR relation target, the task's main data model id is mapped through
        // getDataModelMainIdMap, and the MDModel found for the mapped id supplies the model and
        // business model ids. Dimensions are then filled under the EMR app number. Otherwise only
        // Year and Period are set, each under its literal dimension name with one default value,
        // and org and other dimensions stay unset.
        if (EPDMETLTaskHelper.isEmrRelationTarget(etlTaskInfo)) {
            Long mainModelId = etlTaskInfo.getLong("datamodetar_id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));

            setClearValues(etlTaskInfo, AppTypeEnum.EMR.getAppNum(), mdModel.getModelId(), mdModel.getBusModelId(), intEntity, D.s(params.get("batchNo")));

        }else {
            Map<String, List<String>> year = new HashMap<>(8);
            year.put("Year", Lists.newArrayList(DIIntegrationUtil.getDefaultYearString()));
            intEntity.setYear(year);
            Map<String, List<String>> period = new HashMap<>(16);
            period.put("Period", Lists.newArrayList(DIIntegrationUtil.getDefaultPeriodString()));
            intEntity.setPeriod(period);
        }
        return intEntity;
    }

    /**
     * 构造集成上下文数据（多选模式）
     * @param etlTaskInfo
     * @param params
     * @return
     */
    private IntegrateEntity buildIntegrateEntityMulti(DynamicObject etlTaskInfo, Map<String, Object> params) {
        // The business model lookup may return null. The id from bizmodeltarid is still kept, and
        // only its number falls back to an empty string.
        String app = etlTaskInfo.getString("apptar");
        // 模型
        DynamicObject model = etlTaskInfo.getDynamicObject("modeltar");
        // 业务模型
        long bizModelId = etlTaskInfo.getLong("bizmodeltarid");
        DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(bizModelId, app);
        // 方案
        QFilter schemeFilter = new QFilter("number", "=", D.s(params.get("number"))).and(
                new QFilter("status", "=", "1"));
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,number", new QFilter[]{schemeFilter});
        // 上下文参数
        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(Pair.onePair(model.getLong("id"), model.getString("number")));
        intEntity.setBusModel(Pair.onePair(bizModelId, (bizModel == null ? "" : bizModel.getString("number"))));
        intEntity.setScheme(Pair.onePair(scheme.getLong("id"), scheme.getString("number")));
        intEntity.setBatNo(D.s(params.get("batchNo"))); // 批次号
        intEntity.setApp(app);

        // Dimension values are filled with the model id from modeltar, not from the bizModel
        // lookup, and the batch number links them to the run parameters saved for that run.
        setClearValues(etlTaskInfo, app, model.getLong("id"), bizModelId, intEntity, D.s(params.get("batchNo")));

        return intEntity;
    }

    /**
     * 设置上下文中的维度值
     * @param etlTaskInfo
     * @param app
     * @param modelId
     * @param bizModelId
     * @param intEntity
     */
    private void setClearValues(DynamicObject etlTaskInfo, String app, Long modelId, Long bizModelId, IntegrateEntity intEntity, String batchNo){
        // Each entity member number gets its own empty list. Year and period take only the first
        // member returned, so get(0) requires at least one member of each type. The next three
        // passes (run parameters, filter variables, fixed defaults) add to the year, period and
        // org lists. For any other dimension they replace the entry with put, so a later pass
        // overwrites an earlier value for the same target column.
        List<String> orgMemberList = EPDMETLTaskHelper.getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Entity, true);
        Map<String, List<String>> org = new HashMap<>(8);
        orgMemberList.forEach(orgMember -> org.put(orgMember, new ArrayList<>(10)));
        intEntity.setOrg(org);

        String yearMember = EPDMETLTaskHelper.getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0);
        Map<String, List<String>> year = new HashMap<>(8);
        year.put(yearMember, new ArrayList<>(10));
        intEntity.setYear(year);

        String periodMember = EPDMETLTaskHelper.getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0);
        Map<String, List<String>> period = new HashMap<>(16);
        period.put(periodMember, new ArrayList<>(10));
        intEntity.setPeriod(period);

        // 其它维度
        intEntity.setOtherTarDim(new HashMap<>(8));

        // Filter variable numbers mark run parameters that must not be mapped by column here.
        // Their values are held in dynamicParamValueMap until the filter pass assigns them by
        // position.
        List<String> dynamicParams = getDynamicParams(etlTaskInfo);
        Map<String, List<String>> dynamicParamValueMap = new HashMap<>(8);
        // 获取运行参数
        List<RunningConfig.Param> runningParams = qryRunningParams(batchNo);
        // 参数值赋值
        for (RunningConfig.Param param : runningParams) {
            // 过滤字段名
            String filterColumn = param.getNumber();
            // 过滤值
            List<String> valueList = Lists.newArrayList(D.s(param.getValue()).split(","));
            // Example: a run parameter numbered "Accounts" with value "A1,A2" becomes [A1, A2]. If
            // a filter variable is numbered "Accounts", that list is stored under "Accounts" and
            // this iteration moves on.
            if (dynamicParams.contains(filterColumn)) {
                dynamicParamValueMap.put(filterColumn, valueList);
                continue;
            }

            // Only a filter column that resolves to exactly one target column is applied directly.
            // A column that fans out to several targets, through a comma-separated tar_column or
            // several mappings, is ignored in this pass.
            List<String> filterTarColumnList = getFilterTargetColumn(etlTaskInfo, filterColumn);
            // 目标都指向单个字段
            if (filterTarColumnList.size() == 1) {
                for (String filterTarColumn : filterTarColumnList) {
                    // Routing order is year, then period, then org members, then everything else.
                    // The year and period lists always exist, because their keys were created
                    // above from the same member numbers.
                    if (filterTarColumn.equals(yearMember)) {
                        intEntity.getYear().get(yearMember).addAll(valueList);
                    } else if (filterTarColumn.equals(periodMember)) {
                        intEntity.getPeriod().get(periodMember).addAll(valueList);
                    } else if (orgMemberList.contains(filterTarColumn)) {
                        intEntity.getOrg().get(filterTarColumn).addAll(valueList);
                    } else {
                        intEntity.getOtherTarDim().put(filterTarColumn, valueList);
                    }
                }
            }
        }

        // 组织、年、期间、其它维度过滤数据
        DynamicObjectCollection filters = etlTaskInfo.getDynamicObjectCollection("filters");
        // Filter variables are matched by position to the filter's target columns. For a filter on
        // "acct_in" mapped to "Account,Entity" with variables [X, Y], X's values go to Account and
        // Y's to Entity.
        for (DynamicObject filter : filters) {
            // 过滤项数据
            DynamicObjectCollection vars = filter.getDynamicObjectCollection("vars_basedata");
            // Filters with no variables carry no dynamic parameters and are skipped.
            if (vars.isEmpty()) continue;
            // 存入的是过滤字段名
            String filterColumn = filter.getString("filter_column");
            // 根据filter条件找到所有对应的目标字段列表（组合条件等）
            List<String> filterTarColumnList = getFilterTargetColumn(etlTaskInfo, filterColumn);
            for (int i = 0; i < vars.size(); i++) {
                // 获取过滤项中过滤条件
                String varNumber = vars.get(i).getDynamicObject("fbasedataid").getString("number");
                // 找到过滤项中过滤条件对应的目标字段
                if(filterTarColumnList.size() >= i + 1) {
                    String tarColumn = filterTarColumnList.get(i);
                    // 获取运行参数中对应的过滤值
                    List<String> valueList = dynamicParamValueMap.getOrDefault(varNumber, new ArrayList<>(10));
                    if (tarColumn.equals(yearMember)) {
                        intEntity.getYear().get(yearMember).addAll(valueList);
                    } else if (tarColumn.equals(periodMember)) {
                        intEntity.getPeriod().get(periodMember).addAll(valueList);
                    } else if (orgMemberList.contains(tarColumn)) {
                        intEntity.getOrg().get(tarColumn).addAll(valueList);
                    } else {
                        intEntity.getOtherTarDim().put(tarColumn, valueList);
                    }
                }
            }
        }
        // 组织、年、期间、其它维度设置默认值
        DynamicObjectCollection mappingEntry = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        // Only mappings of the target-default type whose column is targeted by no other mapping
        // add their fixed value. Values in "#{...}" form are left to the parameter passes above.
        for (DynamicObject mapping : mappingEntry) {
            String tarColumn = mapping.getString("tar_column");
            // 只有目标维度映射值
            if (!isTargetDefaultOnly(mappingEntry, mapping)) {
                continue;
            }
            String fixValue = mapping.getString("fixed_value");
            if (fixValue.startsWith("#{")) {
                continue;
            }
            if (yearMember.equals(tarColumn)) {
                // Year, period and org defaults are appended to whatever the earlier passes
                // collected, so a fixed default and a run value can both be present.
                intEntity.getYear().get(yearMember).add(fixValue);
            } else if (periodMember.equals(tarColumn)) {
                intEntity.getPeriod().get(periodMember).add(fixValue);
            } else if (orgMemberList.contains(tarColumn)) {
                intEntity.getOrg().get(tarColumn).add(fixValue);
            } else {
                // For an other dimension, the single fixed value replaces any list set by the
                // earlier passes.
                intEntity.getOtherTarDim().put(tarColumn, Lists.newArrayList(fixValue));
            }
        }

    }

    /**
     * 获取动态参数过滤条件（如#{Accounts}动态参数，Accounts为过滤条件编号）
     * @param etlTaskInfo
     * @return
     */
    private List<String> getDynamicParams(DynamicObject etlTaskInfo) {
        // Collects the fbasedataid number of every variable of every filter, in filter then
        // variable order. Duplicates are kept, which only matters for the contains checks that use
        // this list.
        List<String> dynamicParams = Lists.newArrayList();
        // 组织、年、期间、其它维度过滤数据
        DynamicObjectCollection filters = etlTaskInfo.getDynamicObjectCollection("filters");
        for (DynamicObject filter : filters) {
            // 过滤项数据
            DynamicObjectCollection vars = filter.getDynamicObjectCollection("vars_basedata");
            if (vars.isEmpty()) continue;
            for (DynamicObject var : vars) {
                dynamicParams.add(var.getDynamicObject("fbasedataid").getString("number"));
            }
        }
        return dynamicParams;
    }

    /**
     * 判断当前维度是否只有默认值映射（组合维度只有默认值不算）
     *
     * @param mappingEntry
     * @param mapping
     * @return
     */
    private boolean isTargetDefaultOnly(DynamicObjectCollection mappingEntry, DynamicObject mapping) {
        // Counts the mappings whose comma-split tar_column contains this mapping's tar_column,
        // including this mapping itself. A count below 2 means no other mapping shares the column.
        // Example: a default on "Year" plus a mapping to "Year,Period" gives a count of 2, so the
        // default is not applied alone.
        String mappedType = mapping.getString("mappedtype");
        String tarColumn = mapping.getString("tar_column");
        // 非固定值映射
        if (!DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType)) {
            return false;
        }
        int count = 0;
        for (DynamicObject map : mappingEntry) {
            String tarColumnTemp = map.getString("tar_column");
            List<String> tarList = Lists.newArrayList(tarColumnTemp.split(","));
            if (tarList.contains(tarColumn)) {
                count++;
            }
        }
        return count < 2;
    }

    /**
     * 查询批次对应的运行参数
     * @param batchNo
     * @return
     */
    private List<RunningConfig.Param> qryRunningParams(String batchNo) {
        // The batch number is parsed to a long and matched against deployid of the running-status
        // record. The method returns an empty list, never null, when no record exists or its
        // runningparam JSON parses to an empty or null list.
        List<RunningConfig.Param> paramList = new ArrayList<>(10);

        QFilter qFilter = new QFilter("deployid", "=", D.l(batchNo));
        DynamicObject runningStatusDy = QueryServiceHelper.queryOne("epdm_etl_running_status", "runningparam",
                new QFilter[]{qFilter});
        if (runningStatusDy == null) {
            return paramList;
        }

        List<RunningConfig.Param> runningParamList = JSONUtils.parseArray(runningStatusDy.getString("runningparam"), RunningConfig.Param.class);
        if (CollectionUtils.isNotEmpty(runningParamList)) {
            return runningParamList;
        }

        return paramList;
    }

    /**
     * @param etlTaskInfo
     * @param filterColumn
     * @return
     */
    private List<String> getFilterTargetColumn(DynamicObject etlTaskInfo, String filterColumn) {
        // A filter column matches a mapping whose src_column equals it exactly or with an "_in" or
        // "_eq" suffix, so "Period_eq" matches src "Period". The comma-split tar_column values of
        // all matches are concatenated in mapping order. setClearValues relies on both the count
        // and the order of this list.
        List<String> valueList = new ArrayList<>(10);

        // 找到对应的资源字段名称
        DynamicObjectCollection mappingEntry = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject mapping : mappingEntry) {
            String srcColumn = mapping.getString("src_column");
            if (filterColumn.equals(srcColumn) || filterColumn.equals(srcColumn + "_in")
                    || filterColumn.equals(srcColumn + "_eq")) {
                String tarColumn = mapping.getString("tar_column");
                valueList.addAll(Lists.newArrayList(tarColumn.split(",")));
            }
        }
        //特殊处理-回传数据模型下的tarColumn作替换，便于后续对动态参数的关联
        if(EPDMETLTaskHelper.isEmrRelationTarget(etlTaskInfo)) {
            // For EMR relation targets, tar_column holds database field names. They are swapped
            // for business-model dimension keys so they can be compared with year, period and org
            // member numbers, and names with no dimension stay unchanged.
            Map<String, String> emrRelationFieldMap = getEmrRelationFieldMap(etlTaskInfo);
            valueList = valueList.stream().map(tarColumn -> emrRelationFieldMap.getOrDefault(tarColumn, tarColumn)).collect(Collectors.toList());
        }
        return valueList;
    }

    /**
     * 取回传模型的维度映射
     *
     * @param etlTaskInfo
     * @return
     */
    private Map<String,String> getEmrRelationFieldMap(DynamicObject etlTaskInfo){
        // The lookup is cached in ThreadCache under the task id, because setClearValues calls it
        // once per parameter and filter. Within one thread the model cache is read once per task.
        // The map reverses getBizModelDimMap into database field name → dimension key, and if two
        // dimensions share a field name, the later entry wins.
        return ThreadCache.get("getEmrRelationFieldMap:"+etlTaskInfo.getLong("id"), () -> {
            Long mainModelId = etlTaskInfo.getLong("datamodetar_id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));

            //创建模型dimMap
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(mdModel.getModelId());
            BizModelBean bizModel = modelCache.getBizModelById(mdModel.getBusModelId());
            Map<String, IBizModelDim> dimMap = bizModel.getBizModelDimMap();
            //反向
            Map<String, String> emrRelationFieldMap = new HashMap<>(16);
            for(Map.Entry<String,IBizModelDim> entry : dimMap.entrySet()){
                emrRelationFieldMap.put(entry.getValue().getDbFieldName(), entry.getKey());
            }
            return emrRelationFieldMap;
        });
    }

    /**
     * 采集入库批服务
     * @param mqMapStr
     */
    @Override
    public void exeDIIntegrationBat(String mqMapStr) {
        // The message must hold "contentMap" and "paramMap". The casts require the ids to arrive
        // as Long and offset and batchNumber as Integer, and any other runtime type throws
        // ClassCastException when that value is read. The full message is logged before the
        // context is built.
        Map<String, Map<String, Object>> mqMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(mqMapStr);
        // 集成上下文
        Map<String, Object> contentMap = mqMap.get("contentMap");
        LOG.info("CM publishDIMessage result: epdm mic:" + JSONObject.toJSONString(mqMap));
        DIIntegrateContext context = new DIIntegrateContext(
                Pair.onePair((Long) contentMap.get("modelId"), (String) contentMap.get("modelName")), // modelId, modelNumber
                Pair.onePair((Long) contentMap.get("busModelId"), (String) contentMap.get("busModelName")),// busModelId, busModelNumber
                Pair.onePair((Long) contentMap.get("schemeId"), (String) contentMap.get("schemeName")), //方案
                (Map<String, List<String>>) contentMap.get("org"),// org
                (Map<String, List<String>>) contentMap.get("year"),  // year
                (Map<String, List<String>>) contentMap.get("period"), // period
                null,
                (String)contentMap.get("app"), // app
                (String)contentMap.get("batNo"));

        // 控制参数
        Map<String, Object> paramMap = mqMap.get("paramMap");
        // Control flags and the execution id are copied into the context's custom parameters,
        // where the integration services read them.
        context.putCustomParam("singlemetric", paramMap.get("singlemetric"));
        context.putCustomParam("textfield", paramMap.get("textfield"));
        // 执行Id
        context.putCustomParam(DIContextParam.EXEID, paramMap.get(DIContextParam.EXEID));
        String batchType = (String) paramMap.get("batchType");  // 消息类型
        String targtype = (String)paramMap.get("targtype");
        Integer offset = (Integer) paramMap.get("offset"); // 偏移量
        String mark = (String) paramMap.get("mark"); // 标签
        String convertTable = (String) paramMap.get("convertTable"); // 转换表名
        Integer batchNumber = (Integer) paramMap.get("batchNumber"); // 批次

        // batchType "output" calls doOutput with the conversion table, and any other value calls
        // dohand without it. targtype picks the service: "1" EPM, "2" BCM, "3" the external
        // service, "5" table and "6" entries integration. An unlisted targtype makes the runner do
        // nothing.
        Runnable runner = () -> {
            if ("output".equals(batchType)) {
                if ("1".equals(targtype)) { // epm集成
                    new DIIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                } else if ("3".equals(targtype)) {
                    new DIExIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                } else if ("2".equals(targtype)) { // bcm集成
                    new DIExBcmIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                } else if ("6".equals(targtype)) { // 明细账集成
                    new DIEntriesIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                } else if("5".equals(targtype)) { // 表集成
                    new DITableIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                }
            } else {
                if ("1".equals(targtype)) {
                    new DIIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("3".equals(targtype)) {
                    new DIExIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("2".equals(targtype)) {
                    new DIExBcmIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("6".equals(targtype)) {
                    new DIEntriesIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if("5".equals(targtype)) {
                    new DITableIntegrationService(context).dohand(offset, mark, batchNumber);
                }
            }
        };

        // Output batches and other batches are handed to separate pools in EpbsThreadPools.
        if("output".equals(batchType)){
            EpbsThreadPools.runInIntegrateOutPutBatThread(runner);
        }else{
            EpbsThreadPools.runInIntegrateBatThread(runner);
        }
    }



    /**
     * 数据回传--运行参数列表
     *
     * @param taskId:         采集任务Id
     * @param params:第三方传来的过滤条件（过滤字段名等于枚举值）运行参数
     * @return 第三方传来的运行参数案例
     * [{
     * "number":"Period_eq",
     * "name":"期间" (参数名称只作为信息参考，运行时后端不接收),
     * "value":"201901"
     * }]
     */
    @Override
    public EPDMDataResponse<Object> runningEtlTask(Long taskId, List<Map<String,Object>> params) {
        // A task that fails the check becomes a 400 response carrying the exception message. The
        // caller's list is flattened into a number → value map for the job start. The task's
        // configured parameters then take caller values by number, and only these configured
        // parameters are saved with the run status.
        DynamicObject taskInfo;
        try {
            taskInfo = runningParamCheck(taskId);
        } catch (KDBizException exception) {
            return new EPDMDataResponse<>(HttpStatus.SC_BAD_REQUEST, exception.getMessage());
        }

        Map<String, Object> paramsMap  = convertRunningParamToMap(params);

        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        //获取到该任务的所有运行参数
        List<RunningConfig.Param> paramList = conf.collectionToParams(EPDMETLTaskHelper.getParamsByTaskIds(Lists.newArrayList(taskId)));
        //使用第三方传入的动态参数更新任务运行参数
        updateParamListValue(paramList, params);
        //参数值不能超过2000
        for (RunningConfig.Param param : paramList) {
            // Only String values are length-checked, so a value of another type, such as a list,
            // passes regardless of its size. Any too-long value returns 400 before the job starts.
            if (param.getValue() instanceof String && param.getValue().toString().length() > 2000) {
                return new EPDMDataResponse<Object>(HttpStatus.SC_BAD_REQUEST,
                        ResManager.loadKDString("参数值长度不能大于2000。",
                                "EtlTaskMsServiceImpl_9",
                                "epm-epml-mservice",
                                new Object[0]));
            }
        }
        conf.setParams(paramList);

        return startIscxJob(taskInfo, paramsMap, conf.getParams(), "");
    }

    /**
     * 使用第三方传入的动态参数更新任务运行参数
     * @param paramList  任务运行参数
     * @param params 第三方传入的动态参数
     */
    private void updateParamListValue(List<RunningConfig.Param> paramList, List<Map<String,Object>> params){
        // For each configured parameter, the first caller entry with an equal number supplies the
        // value, and later duplicates are ignored. Parameters with no match keep their configured
        // value, and caller entries for unknown numbers change nothing.
        if(CollectionUtils.isEmpty(paramList)){
            return;
        }
        for (RunningConfig.Param param : paramList) {
            String paramNumber = param.getNumber();
            for (Map<String, Object> paramMap : params) {
                if (paramNumber.equals(paramMap.get("number"))) {
                    param.setValue(paramMap.get("value"));
                    break;
                }
            }
        }
    }

    /**
     * 使用第三方传入的动态参数更新任务运行参数
     * @param paramList  任务运行参数
     * @param params 第三方传入的动态参数
     */
    private void updateParamListValue(List<RunningConfig.Param> paramList, Map<String, Object> params){
        // containsKey is used, so a key present with a null value sets the parameter to null
        // rather than keeping its configured value.
        if(CollectionUtils.isEmpty(paramList)){
            return;
        }
        for (RunningConfig.Param param : paramList) {
            String paramNumber = param.getNumber();


            if(params.containsKey(paramNumber)){
                param.setValue(params.get(paramNumber));
            }
        }
    }



    /**
     * 数据回传--运行参数接收字符串数组，可接收枚举值
     *
     * @param taskId:         采集任务Id
     * @param params:第三方传来的过滤条件（过滤字段名等于枚举值）运行参数
     *               案例：
     *               "COMPANY": "108959",
     *               "STANDARD": "301;302",
     * @param remark:注释
     * @return
     */
    @Override
    public EPDMDataResponse<Object> runningEtlTask2(Long taskId, Map<String, Object> params, String remark) {
        // Same flow as runningEtlTask, except the caller's map both overrides the configured
        // parameters and goes unchanged to the job start, and remark is stored with the run
        // status.
        DynamicObject taskInfo;
        try {
            taskInfo = runningParamCheck(taskId);
        } catch (KDBizException exception) {
            return new EPDMDataResponse<>(HttpStatus.SC_BAD_REQUEST, exception.getMessage());
        }

        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        //获取到该任务的所有运行参数
        List<RunningConfig.Param> paramList = conf.collectionToParams(EPDMETLTaskHelper.getParamsByTaskIds(Lists.newArrayList(taskId)));
        //使用第三方传入的动态参数更新任务运行参数
        updateParamListValue(paramList, params);
        for (RunningConfig.Param param : paramList) {
            if (param.getValue() instanceof String && param.getValue().toString().length() > 2000) {
                return new EPDMDataResponse<Object>(HttpStatus.SC_BAD_REQUEST,
                        ResManager.loadKDString("参数值长度不能大于2000。",
                                "EtlTaskMsServiceImpl_9",
                                "epm-epml-mservice",
                                new Object[0]));
            }
        }
        conf.setParams(paramList);

        return startIscxJob(taskInfo, params, conf.getParams(), remark);
    }

    /**
     * 启动数据回传程序
     *
     * @param taskInfo    采集任务
     * @param paramsMap   数据回传--运行参数
     * @param paramList   数据回传,过滤参数
     * @param extremark   扩展注释
     * @return 是否运行任务成功
     */
    private EPDMDataResponse<Object> startIscxJob(DynamicObject taskInfo, Map<String, Object> paramsMap, List<RunningConfig.Param> paramList, String extremark) {
        // The deploy id returned by IscxService is saved with the parameter list and returned as
        // the response data. Any exception, including one from saving the status after the job has
        // started, is returned as a 400 response with the exception message.
        try {
            //调用部署服务
            long taskId = taskInfo.getLong("id");

            IscxService iscxService = new IscxService();

            long deployId = iscxService.startWithParam(taskInfo, paramsMap);

            EtlRunningConfigService configService = new EtlRunningConfigService();

            configService.saveRunningStatus(taskId, deployId, paramList, extremark);

            EPDMDataResponse<Object> response = new EPDMDataResponse<Object>(HttpStatus.SC_OK, "success");

            response.setData(deployId);

            return response;
        } catch (Exception ex) {
            return new EPDMDataResponse<Object>(HttpStatus.SC_BAD_REQUEST, ex.getMessage());
        }
    }

    /**
     * 数据回传模型或ETL，校验运行参数有效
     *
     * @param taskId 采集任务id
     * @return 采集任务
     */
    private DynamicObject runningParamCheck(Long taskId) {

        // A null or zero id fails here. The task must then exist and have status Deployed, and
        // otherwise the message names the current status.
        if (taskId == null || taskId == 0) {
            throw new KDBizException("taskId is null");
        }
        DynamicObject[] taskInfoArray = BusinessDataServiceHelper.load(new Object[]{taskId}, EntityMetadataCache.getDataEntityType(
                "epdm_etl_task"));
        if (null == taskInfoArray || taskInfoArray.length == 0) {
            throw new KDBizException(ResManager.loadKDString("采集任务不存在。",
                    "EtlTaskMsServiceImpl_1",
                    "epm-epml-mservice",
                    new Object[0]));
        }
        DynamicObject taskInfo = taskInfoArray[0];
        ETLStatusEnum statusEnum = ETLStatusEnum.getByNumber(taskInfo.getString("status"));
        if (statusEnum != ETLStatusEnum.Deployed) {
            throw new KDBizException(String.format(ResManager.loadKDString("采集任务状态为%1$s，请先部署。",
                            "EtlTaskMsServiceImpl_2",
                            "epm-epml-mservice",
                            new Object[0]),
                    statusEnum.getName()));
        }
        return taskInfo;
    }

    /**
     * 将list格式超参数转为map格式
     * @param params
     * [{"number":"Period_eq", "value":"201909"}] --->{"Period_eq":"201909"}
     * @return
     */
    private Map<String, Object> convertRunningParamToMap(List<Map<String, Object>> params) {
        // Numbers are converted with D.s. Duplicate numbers keep the last value, while
        // updateParamListValue keeps the first match, so the two can differ for repeated entries.
        Map<String,Object> resultMap =  new HashMap<>(8);
        for (Map<String,Object> param : params) {
           resultMap.put(D.s(param.get("number")), param.get("value"));
        }
        return resultMap;
    }


    /**
     * Validation failures are returned unchanged. Basic fields are copied from params, and run
     * settings get fixed defaults, because a null params map makes setDynamicObjectValue use the
     * default. linksrc and linktar fall back to the self link when absent. The record is saved as
     * a Draft with the current user as creator, and the new id is returned.
     */
    @Override
    public EPDMDataResponse<Long> createEtlTask(Map<String, Object> params) {
        EPDMDataResponse<Long> result = etlBaseInfoCheck(params);
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        // 采集任务基础信息设值
        setDynamicObjectValue(taskInfo, "number", params, null);
        setDynamicObjectValue(taskInfo, "name", params, null);
        setDynamicObjectValue(taskInfo, "sourcetype", params, null);
        setDynamicObjectValue(taskInfo, "tartype", params, null);
        setDynamicObjectValue(taskInfo, "remark", params, null);

        // 采集任务默认值设置
        taskInfo.set("status", ETLStatusEnum.Draft.getNumber());
        taskInfo.set("creater", RequestContext.get().getCurrUserId());
        setDynamicObjectValue(taskInfo, "data_action", null, "_INSERT_WITHOUT_CHECK");
        setDynamicObjectValue(taskInfo, "run_type", null, "manual");
        setDynamicObjectValue(taskInfo, "batch_size", null, 1);
        setDynamicObjectValue(taskInfo, "timeout", null, 3);
        setDynamicObjectValue(taskInfo, "max_threads", null, 1);
        setDynamicObjectValue(taskInfo, "work_area_size", null, 300);
        setDynamicObjectValue(taskInfo, "checkpoint", null, 30);
        setDynamicObjectValue(taskInfo, "log_level", null, "ERROR");
        setDynamicObjectValue(taskInfo, "batchscpt_size", null, 300);

        setDynamicObjectValue(taskInfo, "linksrc", params, EPDMConstant.getSelfLink(false));
        setDynamicObjectValue(taskInfo, "datamodesrc", params, null);
        setDynamicObjectListValue(taskInfo, "result_fields", params.get("result_fields"));
        setDynamicObjectListValue(taskInfo, "filters", params.get("filters"));
        setDynamicObjectListValue(taskInfo, "order_by_fields", params.get("order_by_fields"));
        setDynamicObjectValue(taskInfo, "linktar", params, EPDMConstant.getSelfLink(false));
        setDynamicObjectValue(taskInfo, "datamodetar", params, null);
        setDynamicObjectValue(taskInfo, "apptar", params, null);
        setDynamicObjectValue(taskInfo, "modeltar", params, null);
        setDynamicObjectListValue(taskInfo, "tar_fields", params.get("tar_fields"));
        setDynamicObjectListValue(taskInfo, "mapping_entries", params.get("mapping_entries"));
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
        result.setData(taskInfo.getLong("id"));
        return result;
    }

    /**
     * 采集任务分录设置
     * @param taskInfo
     * @param valueName
     * @param entriesValue
     */
    private void setDynamicObjectListValue(DynamicObject taskInfo, String valueName, Object entriesValue) {
        // Values that are not a List, or are empty, leave the entry untouched. Each map adds one
        // row, and every key is set as a field of that row, so keys must be field names of that
        // entry.
        if (!(entriesValue instanceof List)) {
            return;
        }
        List<Map<String, Object>> valueList = (List<Map<String, Object>>) entriesValue;
        if (CollectionUtils.isEmpty(valueList)) {
            return;
        }

        DynamicObjectCollection valueEntries = taskInfo.getDynamicObjectCollection(valueName);
        for (Map<String, Object> valueMap : valueList) {
            DynamicObject oneRow = valueEntries.addNew();
            for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
                setDynamicObjectValue(oneRow, entry.getKey(), valueMap, null);
            }
        }
    }

    /**
     * 采集任务字段设值
     * @param taskInfo
     * @param valueName
     * @param params
     * @param defaultValue
     */
    private void setDynamicObjectValue(DynamicObject taskInfo, String valueName, Map<String, Object> params, Object defaultValue) {
        // A key present in params wins even when its value is null. Without it, a DynamicObject
        // default is stored by its id, another default is stored as is, and a null default leaves
        // the field unchanged.
        if (null != params && params.containsKey(valueName)) {
            IDataModelUtils.setValue(taskInfo, valueName, params.get(valueName));
        } else {
            if (null != defaultValue) {
                if (defaultValue instanceof DynamicObject) {
                    IDataModelUtils.setValue(taskInfo, valueName, ((DynamicObject) defaultValue).getLong("id"));
                } else {
                    IDataModelUtils.setValue(taskInfo, valueName, defaultValue);
                }
            }
        }
    }

    /**
     * 对采集任务基础数据校验
     * @param params
     * @return
     */
    private EPDMDataResponse<Long> etlBaseInfoCheck(Map<String, Object> params) {
        // The response starts as 400 with an empty message, and the first failed check fills the
        // message and returns. Checks run in order: number non-empty, at most 16 characters and
        // not already used; name non-empty; sourcetype "table"; tartype "other" or "entries". The
        // code becomes 200 only when all pass.
        EPDMDataResponse<Long> result = new EPDMDataResponse<Long>(HttpStatus.SC_BAD_REQUEST, "");
        String number = D.s(params.get("number"));
        if (StringUtils.isEmpty(number)) {
            result.setMessage(ResManager.loadKDString("采集任务编号不能为空。",
                            "EtlTaskMsServiceImpl_3",
                            "epm-epml-mservice",
                            new Object[0]));
            return result;
        } else if (number.length() > 16) {
            result.setMessage(ResManager.loadKDString("采集任务编码长度不能超过16。",
                            "EtlTaskMsServiceImpl_8",
                            "epm-epml-mservice",
                            new Object[0]));
            return result;
        } else if (QueryServiceHelper.exists("epdm_etl_task",
                new QFilter[]{new QFilter("number", "=", number)})) {
            result.setMessage(String.format(ResManager.loadKDString("编码为%1$s的采集任务已经存在。",
                            "EtlTaskMsServiceImpl_4",
                            "epm-epml-mservice",
                            new Object[0]),
                    number));
            return result;
        }
        String name = D.s(params.get("name"));
        if (StringUtils.isEmpty(name)) {
            result.setMessage(ResManager.loadKDString("采集任务名称不能为空。",
                            "EtlTaskMsServiceImpl_5",
                            "epm-epml-mservice",
                            new Object[0]));
            return result;
        }
        String sourceType = D.s(params.get("sourcetype"));
        if (!StringUtils.equals("table", sourceType)) {
            result.setMessage(String.format(ResManager.loadKDString("不支持新增来源类型为%1$s的采集任务。",
                            "EtlTaskMsServiceImpl_6",
                            "epm-epml-mservice",
                            new Object[0]),
                    sourceType));
            return result;
        }
        String tarType = D.s(params.get("tartype"));
        if (!StringUtils.equals("other", tarType) && !StringUtils.equals("entries", tarType)) {
            result.setMessage(String.format(ResManager.loadKDString("不支持新增目标类型为%1$s的采集任务。",
                            "EtlTaskMsServiceImpl_7",
                            "epm-epml-mservice",
                            new Object[0]),
                    tarType));
            return result;
        }
        result.setCode(HttpStatus.SC_OK);
        return result;
    }

    /**
     * An extModelId above zero queries trace data through the external-model service. Otherwise
     * the app-based service is used with a second id of 0. The response is always 200, and its
     * data stays null when no trace is found. A found trace becomes a new-tab execution-detail
     * form carrying its execution, source, scheme, period and year values.
     */
    @Override
    public EPDMDataResponse<ReportShowParameter> buildEPMDataTraceForm(Map<String, String> memberMap, String app, long modelId, long extModelId) {
        EPDMDataResponse<ReportShowParameter> result = new EPDMDataResponse<ReportShowParameter>(HttpStatus.SC_OK, "");

        // 查出数据对应的溯源信息，目前指构建数据采集过程中记录的溯源信息
        DataTraceFrom dataTraceFrom = null;
        if (extModelId > 0L) { // 查询数据集成下钻的表单
            DataTrace2FromExService dataTrace2FromService = new DataTrace2FromExService(modelId, extModelId);
            dataTraceFrom = dataTrace2FromService.queryDataTraceFrom(memberMap);
        } else {
            DataTrace2FromService dataTrace2FromService = new DataTrace2FromService(modelId, 0L, app);
            dataTraceFrom = dataTrace2FromService.queryDataTraceFrom(memberMap);
        }

        if (dataTraceFrom != null) {
            ReportShowParameter param = new ReportShowParameter();
            param.setStatus(OperationStatus.ADDNEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("epdm_diexecutedetail");
            param.setCustomParam("fromReport", "1"); // 是否查看来源报表控制
            param.setCustomParam("executeId", dataTraceFrom.getEi());
            param.setCustomParam("sourceId", dataTraceFrom.getFi());
            param.setCustomParam("schemeId", dataTraceFrom.getSi());
            param.setCustomParam("periodNumber", dataTraceFrom.getPd());
            param.setCustomParam("yearNumber", dataTraceFrom.getFy());

            result.setData(param);
        }

        return result;
    }
}
