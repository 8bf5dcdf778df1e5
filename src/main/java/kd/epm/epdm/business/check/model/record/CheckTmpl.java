package kd.epm.epdm.business.check.model.record;

/**
 * 对账模板
 */
public class CheckTmpl {
}
