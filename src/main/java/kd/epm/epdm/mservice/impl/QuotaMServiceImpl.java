/*
 * Returns the data of one indicator record from epdm_quota, chosen by the id param. checkParams
 * loads the record's type and detail string, and queryData dispatches on the type. For SQL it
 * returns the rows from QuotaHelper's calculated result. For Olap and DataModel it parses the
 * detail string into a detail object and queries through the matching service. An unrecognized
 * type gives null.
 */
package kd.epm.epdm.mservice.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.quota.enums.QuotaResTypeEnum;
import kd.epm.epdm.business.quota.helper.QuotaDmQueryService;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.helper.QuotaOlapQueryService;
import kd.epm.epdm.business.quota.model.DmQuotaDetail;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.mservice.QuotaMService;

/**
 * 指标服务实现
 */
@SDKMsService
public class QuotaMServiceImpl implements QuotaMService {

    @Override
    public List<Map<String, Object>> queryData(Map<String, Object> param) {

        DynamicObject quota = this.checkParams(param);
        // A quotatype string the enum does not recognize returns null instead of throwing.
        QuotaResTypeEnum quotaResTypeEnum = QuotaResTypeEnum.get(quota.getString("quotatype"));
        if (quotaResTypeEnum == null) {
            return null;
        }
        switch (quotaResTypeEnum) {
            case SQL: {
                Pair<List<Map<String, Object>>, Map<String, String>> sqlResult = QuotaHelper.get().getCalculateRes(quota.getLong("id"));
                // Only the row list is returned; the second map in the pair is discarded.
                return sqlResult.p1;
            }
            case Olap: {
                QuotaOlapQueryService quotaOlapQueryService = QuotaOlapQueryService.get();
                // The stored detail string is parsed by the service into the OLAP query
                // description.
                OlapDetail olapDetail = quotaOlapQueryService.getQuotaDetail(quota.getString("detail"));
                return quotaOlapQueryService.queryData(olapDetail);
            }
            case DataModel: {
                QuotaDmQueryService quotaDmQueryService = QuotaDmQueryService.get();
                DmQuotaDetail dmQuotaDetail = quotaDmQueryService.getQuotaDetail(quota.getString("detail"));
                return quotaDmQueryService.queryData(dmQuotaDetail);
            }
            default:
                break;
        }
        // This is reached only for an enum constant with no case above.
        return null;
    }

    private DynamicObject checkParams(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("查询参数为空。", "QuotaMServiceImpl_1", "epm-epml-mservice", new Object[0]));
        }

        Long id = D.l(param.get("id"));
        // A missing id and an id of 0 are both rejected before any query.
        if (id == null || id == 0) {
            throw new KDBizException(ResManager.loadKDString("查询参数id为空。", "QuotaMServiceImpl_2", "epm-epml-mservice", new Object[0]));
        }

        // Only id, quotatype and detail are loaded, and a missing record is reported as an invalid
        // id.
        DynamicObject quota = QueryServiceHelper.queryOne("epdm_quota", "id,quotatype,detail", new QFilter[]{new QFilter("id", "=", id)});
        if (quota == null) {
            throw new KDBizException(ResManager.loadKDString("传入的查询参数id值无效。", "QuotaMServiceImpl_3", "epm-epml-mservice", new Object[0]));
        }

        return quota;
    }
}
