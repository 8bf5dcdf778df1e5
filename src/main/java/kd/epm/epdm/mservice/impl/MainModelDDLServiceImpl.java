/*
 * Creates user-defined physical tables on a database link and adds or removes their columns. Each
 * public method reports its outcome in an EPDMDataResponse, and failures come back as code 500
 * with the message. create validates the params and turns each field map into a preset-field
 * object. It then resolves the link and route, refuses a table that already exists, and runs the
 * table DDL inside the same block that saves a record of the table, business code, generated SQL
 * and remark. Indexes are built afterwards in a separate block. addField and delField check their
 * params and hand the change to MainModelFieldServiceHelper inside a requiresNew block.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmBizDefinedTablesEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.mservice.MainModelDDLService;

@SDKMsService
public class MainModelDDLServiceImpl implements MainModelDDLService {

    private static final Log log = LogFactory.getLog(MainModelDDLServiceImpl.class);

    @Override
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {

        // The default is 500 "ERROR", which is what a caller sees unless the success path below
        // completes.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");

        // These two checks return the message directly; they run before the try block, so they
        // never throw.
        if (null == params || params.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "MainModelServiceImpl_1", "epm-epml-mservice", new Object[0]));
            return response;
        }
        // Only the container type is checked; each element is cast unchecked to a Map, so an
        // element of another type fails inside the try and is reported as 500.
        if (!params.containsKey("fields") || !(params.get("fields") instanceof List)) {
            response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice", new Object[0]));
            return response;
        }

        try {
            List<Map<String, Object>> paramFields = (List<Map<String, Object>>) params.get("fields");

            DynamicObjectCollection fields = new DynamicObjectCollection();
            int idx = 0;

            for (Map<String, Object> param : paramFields) {
                // Arguments are evaluated left to right, so idx++ yields the 0-based insert
                // position, and mapToDy then receives the incremented value as a 1-based row
                // number. For example, the third field goes to position 2 and its errors say row
                // 3.
                fields.add(idx++, mapToDy(param, idx));
            }

            String linkNumber = null;
            // A link value that is not a String throws ClassCastException here. An absent or empty
            // link falls back to the default link from EPDMConstant.
            if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
                linkNumber = (String) params.get("link");
            } else {
                linkNumber = EPDMConstant.getClickHouseLink();
            }
            // The resolved link is written back into the caller's map under "databaselink".
            params.put("databaselink", linkNumber);

            String table = (String) params.get("table");
            if (StringUtils.isEmpty(table)) {
                throw new KDBizException(ResManager.loadKDString("数据表名不能为空", "ModelUtils_7", "epm-epml-common", new Object[0]));
            }
            String biz = (String) params.get("biz");
            if (StringUtils.isEmpty(biz)) {
                throw new KDBizException(ResManager.loadKDString("数据表业务编码不能为空。", "MainModelDDLServiceImpl_1", "epm-epml-mservice", new Object[0]));
            }

            // The trimmed name must be at least 3 characters long and start with "T_", ignoring
            // case. For example, "t_a" passes and "t_" fails. The prefix test uses the untrimmed
            // name, so " t_x" also fails.
            if (table.trim().length() < 3 || !table.toUpperCase(Locale.ROOT).startsWith("T_")) {
                throw new KDBizException(ResManager.loadKDString("数据表名标准格式为：t_应用编码_XXX。", "MainModelDDLServiceImpl_2", "epm-epml-mservice", new Object[0]));
            }

            String dbRoute = EPDMConstant.getDBRoute().getRouteKey();

            AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
            if (null == ds) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1", "epm-epml-business", new Object[0]),
                        linkNumber, dbRoute));
            }
            ds.setDefaultNull(D.x(params.get("isDefaultNull")));
            // A data source without its own route is given the default route object, whose key was
            // used to look it up.
            if (null == ds.dbRoute()) {
                ds.setDbRoute(EPDMConstant.getDBRoute());
            }
            DDLWrapper ddlWrapper = DDLWrapper.factory(ds);

            // An existing table is rejected before any DDL or record is written; the message
            // always names "User-defined" as the model.
            if (ddlWrapper.tableExists(ds, table)) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString(
                                        "模型%s对应的数据表已经存在。",
                                        "MainModelCreateServiceHelper_3",
                                        "epm-epml-business",
                                        new Object[]{}),
                                "User-defined"));
            }

            // The record is created outside the transactional blocks so its stored SQL can still
            // be read for the response.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(EpdmBizDefinedTablesEnum.getFormId());

            // The CREATE TABLE runs through requiresNewFunc, separately from the record save in
            // this enclosing required block, and the SQL it returns is stored on the record.
            TXUtils.required(tx -> {
                String createSql =
                        TXUtils.requiresNewFunc(subTx -> ddlWrapper.createTable(ds, table, fields, null));
                object.set(EpdmBizDefinedTablesEnum.table.s(), table);
                object.set(EpdmBizDefinedTablesEnum.biz.s(), biz);
                object.set(EpdmBizDefinedTablesEnum.sql.s(), createSql);
                object.set(EpdmBizDefinedTablesEnum.remark.s(), D.s(params.get("remark")));
                SaveServiceHelper.save(new DynamicObject[]{object});

            });

            // Index creation runs after the block above has returned. An exception here still
            // reaches the catch, so the response reports 500 even though the table step has
            // already run.
            TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.createIndex(ddlWrapper, fields, table, ds));
            response.setCode(200);
            response.setMessage("OK");
            response.setData(new HashMap<>());
            // The response data holds only the generated CREATE SQL, read back from the saved
            // record.
            response.getData().put("sql", EpdmBizDefinedTablesEnum.sql.getString(object));

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setCode(500);
            response.setMessage(e.getMessage());
        }

        return response;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params) {

        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");

        try {
            String table = (String) params.get("table");
            if (StringUtils.isEmpty(table)) {
                throw new KDBizException(ResManager.loadKDString("数据表名不能为空", "ModelUtils_7", "epm-epml-common", new Object[0]));
            }
            String dbRoute = null;
            // The route is optional; when it is absent, null is passed on to the helper.
            if (params.containsKey("dbRoute") && null != params.get("dbRoute")) {
                dbRoute = (String) params.get("dbRoute");
            }

            Map<String, Object> field = null;
            // A field value that is not a Map is dropped, and null is passed to the helper in its
            // place.
            if (params.containsKey("field") && null != params.get("field")) {
                Object obj = params.get("field");
                if (obj instanceof Map) {
                    field = (Map) obj;
                }
            }

            String biz = (String) params.get("biz");
            if (StringUtils.isEmpty(biz)) {
                throw new KDBizException(ResManager.loadKDString("数据表业务编码不能为空。", "MainModelDDLServiceImpl_1", "epm-epml-mservice", new Object[0]));
            }

            String linkNumber = null;
            if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
                linkNumber = (String) params.get("link");
            } else {
                linkNumber = EPDMConstant.getClickHouseLink();
            }

            // These final copies exist because linkNumber, dbRoute and field are reassigned above,
            // and the lambda below can only capture effectively final values.
            final String _linkNumber = linkNumber;
            final String _dbRoute = dbRoute;
            final Map<String, Object> _field = field;
            final boolean isDefaultNull = D.x(params.get("isDefaultNull"));

            DynamicObject dy = TXUtils.requiresNewFunc(tx -> MainModelFieldServiceHelper.add(table, _linkNumber, _dbRoute, biz, _field, isDefaultNull));

            // The helper's returned field object is converted into a map for the response.
            response.setData(EpdmDmPresetEnum.get().getMap(dy));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }

        return response;
    }

    @Override
    public EPDMDataResponse<String> delField(Map<String, Object> params) {
        EPDMDataResponse<String> response = new EPDMDataResponse<>(500, "ERROR");
        try {
            String table = (String) params.get("table");
            String biz = (String) params.get("biz");
            // All three values are required. A null params map throws a NullPointerException at
            // the first get, which is also reported as 500.
            if (StringUtils.isEmpty(table) || StringUtils.isEmpty(biz) || null == params.get("field")) {
                throw new KDBizException(ResManager.loadKDString("数据表名、业务编码及字段参数不能为空。", "MainModelDDLServiceImpl_5", "epm-epml-mservice", new Object[0]));
            }
            Set<String> fields = new HashSet<>(8);
            Object obj = params.get("field");
            // The field may be one name or a list of names. Duplicates in a list collapse in the
            // set, and list elements are cast unchecked.
            if (obj instanceof List) {
                fields.addAll((List<String>) obj);
            } else {
                fields.add((String) obj);
            }
            String linkNumber = StringUtils.isNotEmpty((String) params.get("link")) ? (String) params.get("link") : EPDMConstant.getClickHouseLink();
            // dbRoute is passed as given and may be null.
            TXUtils.requiresNew(tx -> MainModelFieldServiceHelper.delete(table, linkNumber, (String) params.get("dbRoute"), biz, fields));
            // The response echoes the deduplicated names as a JSON array, in the set's order
            // rather than the input order.
            response.setData(JSON.toJSONString(fields));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * Builds one preset-field object from a field map. Only the field name and datatype are
     * required, and idx is the 1-based row used in their error messages; for example, a second
     * entry without a datatype is reported as row 2. The length, required, primary, unique and
     * index-name values are copied over after conversion.
     */
    private DynamicObject mapToDy(Map<String, Object> param, int idx) {

        final String field = D.s(param.get(EpdmDmPresetEnum.field.s()));
        if (StringUtils.isEmpty(field)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段参数第%s行，字段名称不能为空。", "MainModelDDLServiceImpl_3", "epm-epml-mservice", new Object[0]), idx));
        }
        final String datatype = D.s(param.get(EpdmDmPresetEnum.datatype.s()));
        if (StringUtils.isEmpty(datatype)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段参数第%s行，字段类型不能为空。", "MainModelDDLServiceImpl_4", "epm-epml-mservice", new Object[0]), idx));
        }
        final int datalen = D.i(param.get(EpdmDmPresetEnum.datalen.s()));

        final String required = D.s(param.get(EpdmDmPresetEnum.required.s()));
        final String isprimary = D.s(param.get(EpdmDmPresetEnum.isprimary.s()));
        final String isunique = D.s(param.get(EpdmDmPresetEnum.isunique.s()));
        final String idxname = D.s(param.get(EpdmDmPresetEnum.idxname.s()));

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
        dy.set(EpdmDmPresetEnum.field.s(), field);
        dy.set(EpdmDmPresetEnum.datatype.s(), datatype);
        dy.set(EpdmDmPresetEnum.datalen.s(), datalen);
        dy.set(EpdmDmPresetEnum.required.s(), required);
        dy.set(EpdmDmPresetEnum.isprimary.s(), isprimary);
        dy.set(EpdmDmPresetEnum.isunique.s(), isunique);
        dy.set(EpdmDmPresetEnum.idxname.s(), idxname);

        return dy;
    }

}
