/*
 * Data-permission context for resource tree lists that adds nothing to its parent; the constructor
 * passes the business number and permission type straight to BizTreeListPermContext.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * 数据模型资源（epdm_dm）的数据权限上下文
 */
public class EpdmBizTreeListPermContext extends BizTreeListPermContext {

    public EpdmBizTreeListPermContext(String bizNum, DataPermTypeEnum type) {
        super(bizNum, type);
    }
}
