/*
 * Checks that the epdm and epml service factories each resolve names to their own implementations,
 * cache them, and refuse unknown names with a RuntimeException. Also checks that the licence check
 * dispatched through DispatchServiceHelper answers false, both with and without the licence
 * setting.
 */
package kd.epm.epdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epdm.mservice.DataModelCUDService;
import kd.epm.epdm.mservice.EtlCallbackService;
import kd.epm.epdm.mservice.upgrade.HandleLongTextUpgradeService;
import kd.epm.epdm.servicehelper.ServiceFactory;
import kd.epm.epml.mservice.BalanceComputeService;
import kd.epm.epml.mservice.EpmlCheckMsService;

public class StartJobsTest {

    @Test
    public void serviceFactoryAnswersOneSharedInstancePerService() {
        Object cud = ServiceFactory.getService("DataModelCUDService");
        assertTrue(cud instanceof DataModelCUDService);
        // assertSame proves the second lookup returns the cached object, not a new one.
        assertSame(cud, ServiceFactory.getService("DataModelCUDService"));
        assertTrue(ServiceFactory.getService("EtlCallbackService") instanceof EtlCallbackService);
        assertTrue(ServiceFactory.getService("HandleLongTextUpgradeService") instanceof HandleLongTextUpgradeService);
        assertTrue(kd.epm.epml.servicehelper.ServiceFactory.getService("EpmlCheckMsService") instanceof EpmlCheckMsService);
        assertTrue(kd.epm.epml.servicehelper.ServiceFactory.getService("BalanceComputeService") instanceof BalanceComputeService);
        // The same name, EpbsBizCommonMsService, maps to a different class in each factory.
        assertSame(ServiceFactory.getService("EpbsBizCommonMsService").getClass(),
                kd.epm.epdm.mservice.impl.BizCommonMsServiceImpl.class);
        assertSame(kd.epm.epml.servicehelper.ServiceFactory.getService("EpbsBizCommonMsService").getClass(),
                kd.epm.epml.mservice.impl.BizCommonMsServiceImpl.class);

        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        // The message is the requested service name followed by a fixed text.
        assertEquals("NoSuchService对应的服务实现未找到。", e.getMessage());
        // A service known only to the epdm factory is unknown to the epml one.
        e = assertThrows(RuntimeException.class, () -> kd.epm.epml.servicehelper.ServiceFactory.getService("DataModelCUDService"));
        assertEquals("DataModelCUDService对应的服务实现未找到。", e.getMessage());
    }

    @Test
    public void licenceCheckRefusesWithAndWithoutSetting() {
        assertFalse((Boolean) DispatchServiceHelper.invokeBizService("epm", "epdm", "EpdmLicenceControlService", "check"));
        // The second form passes an id argument, 1L, and is refused the same way.
        assertFalse((Boolean) DispatchServiceHelper.invokeBizService("epm", "epdm", "EpdmLicenceControlService", "check", 1L));
        // A system property is JVM-wide, so the finally block clears it to keep it from reaching
        // other tests.
        System.setProperty("kd.appconfig.epdm.licence_epdm_apps", "epdm:epdm_dm;emr:emr_model");
        try {
            assertFalse((Boolean) DispatchServiceHelper.invokeBizService("epm", "epdm", "EpdmLicenceControlService", "check"));
            assertFalse((Boolean) DispatchServiceHelper.invokeBizService("epm", "epdm", "EpdmLicenceControlService", "check", 1L));
        } finally {
            System.clearProperty("kd.appconfig.epdm.licence_epdm_apps");
        }
    }
}
