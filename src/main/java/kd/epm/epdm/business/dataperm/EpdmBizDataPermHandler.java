package kd.epm.epdm.business.dataperm;

/**
 * 数据模型资源（epdm_dm）的数据权限处理器
 */
public class EpdmBizDataPermHandler {
}
