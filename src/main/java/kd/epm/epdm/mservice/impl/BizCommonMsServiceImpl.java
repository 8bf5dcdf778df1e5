/*
 * Subclasses EpbsBizCommonMsServiceImpl without adding members, annotated with the alias
 * "EpbsBizCommonMsService".
 */
package kd.epm.epdm.mservice.impl;

import kd.epm.epbs.business.mservice.EpbsBizCommonMsServiceImpl;
import kd.epm.epbs.common.annotation.SDKMsService;

@SDKMsService(alias = "EpbsBizCommonMsService")
public class BizCommonMsServiceImpl extends EpbsBizCommonMsServiceImpl {
}
