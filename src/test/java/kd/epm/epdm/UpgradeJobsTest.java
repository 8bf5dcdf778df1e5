/*
 * Runs upgrade services through DispatchServiceHelper as the afterExecuteSqlWithResult step, after
 * seeding rows with DB.execute, and reads the outcome back through the column and granted helpers.
 * Most tests run an upgrade twice to show that a second run changes nothing. Permission items and
 * an admin role are seeded once before all tests.
 */
package kd.epm.epdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpgradeJobsTest {

    private static final DBRoute EPDM = DBRoute.of("epdm");

    /**
     * Always passes 1.0, "1" and app epdm; only the SQL file name varies, and the long-text test
     * pairs i9_text.sql with a list file named i9_text.txt.
     */
    private static Object upgrade(String service, String sqlFileName) {
        return DispatchServiceHelper.invokeBizService("epm", "epdm", service, "afterExecuteSqlWithResult",
                new Object[]{"1.0", "1", "epdm", sqlFileName});
    }

    /**
     * Reads the column aliased v from each row in the query's order; an empty cell comes back as
     * null, which the long-text test expects.
     */
    private static List<String> column(DBRoute route, String sql) {
        List<String> values = new ArrayList<>();
        DataSet ds = DB.queryDataSet("test", route, sql);
        while (ds.hasNext()) {
            values.add(ds.next().getString("v"));
        }
        return values;
    }

    @Test
    public void creatorUpgradeTakesTheSourceModelsCreatorOnce() {
        DB.execute(DBRoute.of("eip"), "insert into t_iscx_res_main (fid, fcreator) values (?, ?), (?, ?)",
                new Object[]{99101L, 501L, 99102L, 502L});
        DB.execute(EPDM, "insert into t_epdm_dm_main (fid, fcreatorid) values (?, 0), (?, 0), (?, 777), (?, 0)",
                new Object[]{99001L, 99002L, 99003L, 99004L});
        DB.execute(EPDM, "insert into t_epdm_dm_preset (fmainmodel, fdatamodel) values (?, ?), (?, ?), (?, ?), (?, 0)",
                new Object[]{99001L, 99101L, 99002L, 99102L, 99003L, 99101L, 99004L});
        String check = "select fcreatorid v from t_epdm_dm_main where fid between 99001 and 99004 order by fid";

        // 99001 and 99002 take 501 and 502 from sources 99101 and 99102. 99003 keeps 777 although
        // its source holds 501, and 99004 has no source.
        assertTrue(upgrade("EpdmDatamodelCreatorUpgradeService", "a.sql") instanceof UpgradeResult);
        // 没有来源模型(fdatamodel=0)的保持 0
        assertEquals(Arrays.asList("501", "502", "777", "0"), column(EPDM, check));

        // Rerunning after the source creator becomes 999 still leaves 501, since 99001 no longer
        // holds 0.
        DB.execute(DBRoute.of("eip"), "update t_iscx_res_main set fcreator = ? where fid = ?", new Object[]{999L, 99101L});
        upgrade("EpdmDatamodelCreatorUpgradeService", "a.sql");
        assertEquals(Arrays.asList("501", "502", "777", "0"), column(EPDM, check));
    }

    @Test
    public void longTextUpgradeWritesTheTextsOfTheListedFiles() throws Exception {
        DB.execute(EPDM, "create table t_i9_longtext (fid bigint, fseq bigint, ftext varchar)", null);
        DB.execute(EPDM, "insert into t_i9_longtext (fid, fseq) values (1, 1), (1, 2), (2, 1)", null);
        // The files go under the test classes' location, where the service is expected to find
        // epdm/preinsdata/xml.
        Path root = Paths.get(UpgradeJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path dir = Files.createDirectories(root.resolve("epdm/preinsdata/xml"));
        // Each entry targets a row by fid and fseq 1 and carries the text for ftext.
        String entry = "<longtextdata tablename=\"%s\" dbkey=\"epdm\" colname=\"ftext\"><pkcols>"
                + "<pkcol name=\"fid\" value=\"%d\"/><pkcol name=\"fseq\" value=\"1\"/></pkcols><data>%s</data></longtextdata>";
        Files.write(dir.resolve("i9_text.xml"), ("<root>" + String.format(entry, "t_i9_longtext", 1, "长文本一")
                + String.format(entry, "t_i9_nosuchtable", 1, "x")
                + String.format(entry, "t_i9_longtext", 2, "second text") + "</root>").getBytes(StandardCharsets.UTF_8));
        // The list file names the XML file to load.
        Files.write(dir.resolve("i9_text.txt"), "epdm/preinsdata/xml/i9_text.xml\n".getBytes(StandardCharsets.UTF_8));
        try {
            assertTrue(upgrade("HandleLongTextUpgradeService", "i9_text.sql") instanceof UpgradeResult);
            // Rows (1,1) and (2,1) get their texts and (1,2), with no entry, stays null. The entry
            // for the missing table, placed between them, does not stop the last one.
            assertEquals(Arrays.asList("长文本一", null, "second text"),
                    column(EPDM, "select ftext v from t_i9_longtext order by fid, fseq"));
            // 没有清单文件只记日志
            assertTrue(upgrade("HandleLongTextUpgradeService", "i9_nolist.sql") instanceof UpgradeResult);
        } finally {
            // Deleted in finally so the files do not linger for later runs.
            Files.delete(dir.resolve("i9_text.txt"));
            Files.delete(dir.resolve("i9_text.xml"));
        }
    }

    @BeforeAll
    public static void seedPermItems() {
        // Six items across isc, iscx, epml, epdm and epbs, plus i9_epml_admin as the admin role of
        // epml.
        OrmStore.seed(JSON.parseObject("{\"perm_permitem\":[{\"number\":\"isc_admin\",\"app\":\"isc\"},"
                + "{\"number\":\"iscx_admin\",\"app\":\"iscx\"},{\"number\":\"iscx_view\",\"app\":\"iscx\"},"
                + "{\"number\":\"epml_admin\",\"app\":\"epml\"},{\"number\":\"epdm_admin\",\"app\":\"epdm\"},"
                + "{\"number\":\"epbs_admin\",\"app\":\"epbs\"}],"
                + "\"perm_adminrole\":[{\"app\":\"epml\",\"role\":\"i9_epml_admin\"}]}"));
    }

    @Test
    public void iscxRoleUpgradeGrantsTheIntegrationItemsOnce() {
        // Both runs must give the same list, so granting again adds no duplicates.
        for (int run = 0; run < 2; run++) {
            upgrade("IscxRolePermItemUpgradeService", "b.sql");
            // Only the isc and iscx items go to this role.
            assertEquals(Arrays.asList("isc_admin", "iscx_admin", "iscx_view"), granted("44EKL010UKVI"));
        }
    }

    @Test
    public void epdmRoleUpgradeGrantsEveryAppsItemsAndTheLedgerAdminsOnce() {
        for (int run = 0; run < 2; run++) {
            upgrade("EpdmRolePermItemUpgradeService", "b.sql");
            // This role gets all six seeded items.
            assertEquals(Arrays.asList("epbs_admin", "epdm_admin", "epml_admin", "isc_admin", "iscx_admin", "iscx_view"),
                    granted("4KRWH/NGY98+"));
            // The epml admin role gets only the item whose app is epml.
            assertEquals(Arrays.asList("epml_admin"), granted("i9_epml_admin"));
        }
    }

    /**
     * Ordered by permitem, so lists compare alphabetically; a role with no grants gives an empty
     * list.
     */
    private static List<String> granted(String role) {
        List<String> items = new ArrayList<>();
        for (DynamicObject perm : QueryServiceHelper.query("perm_roleperm", "permitem",
                new QFilter[]{new QFilter("role", "=", role)}, "permitem")) {
            items.add(perm.getString("permitem"));
        }
        return items;
    }
}
