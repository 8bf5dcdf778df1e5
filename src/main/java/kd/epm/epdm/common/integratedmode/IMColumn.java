package kd.epm.epdm.common.integratedmode;

/**
 * 融合模型查询结果的列
 */
public class IMColumn {
}
