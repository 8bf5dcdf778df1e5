package kd.epm.epdm.business.quota.model;

/**
 * 多维指标的取数定义（epdm_quota.detail）
 */
public class OlapDetail {
}
