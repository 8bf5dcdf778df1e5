/*
 * Reads an Olap quota by finding, in the cached definition of the detail's model, the business
 * model whose cube matches, copying its mddx flag into the detail and passing the detail on as the
 * query parameter. An unknown cube fails with the model and cube in the message.
 */
package kd.epm.epdm.business.quota.helper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epdm.business.quota.model.OlapDetail;

/**
 * 多维指标取数：按定义查询体系中多维模型的行
 */
public class QuotaOlapQueryService {

    private static final QuotaOlapQueryService INSTANCE = new QuotaOlapQueryService();

    public static QuotaOlapQueryService get() {
        return INSTANCE;
    }

    /**
     * Parses the stored definition JSON, including the inherited query fields.
     */
    public OlapDetail getQuotaDetail(String detailJson) {
        return JSON.parseObject(detailJson, OlapDetail.class);
    }

    public List<Map<String, Object>> queryData(OlapDetail detail) {
        for (BizModelBean bizModel : EpbsModelCacheHelper.get(detail.getModel()).getBizModelCollection()) {
            // The first business model with an equal cube name wins.
            if (bizModel.getCube().equals(detail.getCube())) {
                // The detail is changed in place before the query, so the object passed in
                // afterwards carries the model's mddx flag.
                detail.setMddx(bizModel.isMddx());
                return OlapServiceHelper.queryData(detail.getCube(), detail.getModel(), bizModel.isMultiAndNotExtModel(), detail);
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("体系%1$s中不存在多维模型%2$s。", "QuotaOlapQueryService_1", "epm-epdm-business"),
                detail.getModel(), detail.getCube()));
    }
}
