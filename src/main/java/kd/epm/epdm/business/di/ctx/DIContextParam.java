package kd.epm.epdm.business.di.ctx;

/**
 * 集成上下文参数键
 */
public class DIContextParam {

    /** 执行Id */
    public static final String EXEID = "exeid";
}
