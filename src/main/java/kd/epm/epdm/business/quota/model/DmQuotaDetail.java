package kd.epm.epdm.business.quota.model;

/**
 * 数据模型指标的取数定义（epdm_quota.detail）
 */
public class DmQuotaDetail {
}
