/*
 * Empty subclass that inherits all behaviour of EpbsBizCommonMsServiceImpl and is annotated under
 * the alias EpbsBizCommonMsService.
 */
package kd.epm.epml.mservice.impl;

import kd.epm.epbs.business.mservice.EpbsBizCommonMsServiceImpl;
import kd.epm.epbs.common.annotation.SDKMsService;

@SDKMsService(alias = "EpbsBizCommonMsService")
public class BizCommonMsServiceImpl extends EpbsBizCommonMsServiceImpl {

}
