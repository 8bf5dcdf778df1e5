/*
 * Exercises the data-model query service against a 25-row sales table and ORM records that are
 * seeded once before any test runs. The records describe a data model with its primary key and
 * three analysis entries: one deployed, one not deployed, and one that points at a model with no
 * record. Queries are checked in several forms: model metadata lookup, a two-step task where an id
 * is obtained first and pages are fetched later, direct filtered, ordered, distinct and grouped
 * queries, counts, and analysis-based reads. Every test reads the same seeded rows, so expected
 * totals and sums follow from how those rows are built. One test also adds and deletes vouchers in
 * a separate table.
 */
package kd.epm.epdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.OrmStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epdm.mservice.DataModelService;
import kd.epm.epdm.mservice.VoucherCURDService;
import kd.epm.epdm.mservice.vo.QueryResultVo;
import kd.epm.epdm.servicehelper.ServiceFactory;

public class DataQueryJobsTest {

    /**
     * Resolved once by service name and shared by every test; the cast relies on the factory
     * returning that service type for this name.
     */
    private static final DataModelService DM = (DataModelService) ServiceFactory.getService("DataModelService");

    @BeforeAll
    public static void seed() {
        DBRoute route = DBRoute.of("epdm");
        DB.execute(route, "create table t_i4_sales (fid bigint primary key, forg varchar(20), famount decimal(18,2))", null);
        List<Object[]> rows = new ArrayList<>();
        // Row i gets fid i, famount i, and forg "E" when i is even or "O" when it is odd. That
        // gives 12 E rows (2..24, summing to 156) and 13 O rows (1..25, summing to 169), the
        // figures later tests expect.
        for (int i = 1; i <= 25; i++) {
            rows.add(new Object[]{(long) i, i % 2 == 0 ? "E" : "O", new BigDecimal(i)});
        }
        DB.executeBatch(route, "insert into t_i4_sales values (?,?,?)", rows);
        // Model 94001 is numbered after the table so requests can name it directly. Analysis 94101
        // is deployed with two labelled fields, 94102 is not deployed, and 94103 refers to model
        // 94999, which has no record.
        OrmStore.seed(JSON.parseObject("{\"epdm_dm\":[{\"id\":94001,\"number\":\"t_i4_sales\",\"name\":\"Sales\",\"type\":\"DataTable\","
                + "\"catalog\":{\"long_number\":\"epm_theme!i4\"},\"details\":[{\"field\":\"fid\"},{\"field\":\"forg\"},{\"field\":\"famount\"}]}],"
                + "\"epdm_dm_preset\":[{\"datamodel\":94001,\"field\":\"fid\",\"isprimary\":\"1\"}],"
                + "\"epdm_analysis\":[{\"id\":94101,\"model\":94001,\"isdeploy\":true,\"fields\":[{\"field\":\"forg\",\"label\":\"Org\"},"
                + "{\"field\":\"famount\",\"label\":\"Amount\",\"datatype\":\"decimal\"}]},{\"id\":94102,\"model\":94001,\"isdeploy\":false},"
                + "{\"id\":94103,\"model\":94999,\"isdeploy\":true,\"fields\":[{\"field\":\"forg\",\"label\":\"Org\"}]}]}"));
    }

    /**
     * Every request starts at page 1 with 10 rows on the seeded table and app "i4". Calling with
     * no filters yields an empty filter list rather than null.
     */
    private static EPDMDataRequest request(EPDMFilter... filters) {
        EPDMDataRequest request = new EPDMDataRequest();
        request.setModel("t_i4_sales");
        request.setApp("i4");
        request.setSize(10);
        request.setPage(1);
        request.setFilters(Arrays.asList(filters));
        return request;
    }

    @Test
    public void queryAnswersModelFields() {
        Map<String, Object> params = new HashMap<>();
        params.put("number", "t_i4_sales");
        params.put("type", "DataTable");
        // The lookup needs both number and type and returns the model record with its three detail
        // fields; an unknown number throws instead of returning an empty map.
        Map<String, Object> data = DM.query(params);
        assertEquals("Sales", data.get("name"));
        assertEquals(3, ((JSONArray) data.get("details")).size());
        params.put("number", "t_i4_none");
        assertThrows(KDBizException.class, () -> DM.query(params));
    }

    @Test
    public void queryTaskPagesThroughRows() {
        // Each queryData call on the same qid moves forward one page. The first call returns fids
        // 1..10 with a total of 25, and a last page of 3 because 25 rows at 10 per page need three
        // pages. The second call starts at fid 11.
        long qid = (Long) DM.getQueryId(request()).getData().get("qid");
        EPDMDataResponse<List<Map<String, Object>>> page1 = DM.queryData(qid);
        assertEquals(10, page1.getData().size());
        assertEquals(1L, page1.getData().get(0).get("fid"));
        assertEquals(25, page1.getPager().getTotal());
        assertEquals(3, page1.getPager().getLast());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(qid, "epdm_dataquerytask").getString("status"));
        EPDMDataResponse<List<Map<String, Object>>> page2 = DM.queryData(qid);
        assertEquals(2, page2.getPager().getPage());
        assertEquals(11L, page2.getData().get(0).get("fid"));
        // An unknown qid, or a request without an app, is answered with code 500 in the response
        // rather than an exception.
        assertEquals(500, DM.queryData(-1L).getCode());
        EPDMDataRequest noApp = request();
        noApp.setApp(null);
        assertEquals(500, DM.getQueryId(noApp).getCode());
    }

    @Test
    public void queryStatusFiltersOrdersAndPages() {
        // Filtering forg = E leaves the 12 even rows, and ordering by amount descending puts fid
        // 24 first. The page still holds only 10 of those 12 rows, and the response echoes the
        // filter as a where clause with the value quoted.
        EPDMDataRequest request = request(new EPDMFilter("forg", "=", "E"));
        request.setOrds(Collections.singletonList(new EPDMOrder("famount", "desc")));
        EPDMDataResponse<List<Map<String, Object>>> response = DM.getQueryStatus(request);
        assertEquals(200, response.getCode());
        assertEquals(10, response.getData().size());
        assertEquals(24L, response.getData().get(0).get("fid"));
        assertEquals(12, response.getPager().getTotal());
        assertEquals("forg = 'E'", response.getWhere());
        request.setModel("t_i4_none");
        assertEquals(500, DM.getQueryStatus(request).getCode());

        // fid <= 4 keeps four rows, and each has a different famount, so the distinct fields
        // collapse none of them and the total stays 4.
        request = request(new EPDMFilter("fid", "<=", 4L));
        request.setSelectFields(Collections.singletonList("fid"));
        request.setDistinctFields(Arrays.asList("forg", "famount"));
        response = DM.getQueryStatus(request);
        assertEquals(200, response.getCode(), response.getMessage());
        assertEquals(4, response.getPager().getTotal());
    }

    @Test
    public void queryCountCountsFilteredRows() throws Exception {
        // Only fids 1 and 3 pass both the in-filter and forg = 'O'. The sole row with famount > 24
        // is fid 25, which the in-filter excludes, so the count of 2 shows the custom where is
        // combined with the filters rather than replacing them.
        EPDMDataRequest request = request(new EPDMFilter("fid", "in", Arrays.asList(1L, 2L, 3L)));
        request.setCustomWhere("where forg = 'O' or famount > 24");
        assertEquals(2, DM.queryCount(request));
        request.setModel("t_i4_none");
        assertThrows(KDBizException.class, () -> DM.queryCount(request));
    }

    @Test
    public void queryByAnalysisIdReadsColumnsByLabel() {
        // Ten rows come back while the total still counts all 25 seeded rows. The data index pairs
        // each field with its label, so entry 1 carries "Amount", and the first cell holds the
        // forg string.
        QueryResultVo vo = DM.queryByAnalysisId(94101L, 1L, 2, 10);
        assertEquals("Amount", vo.getDataindex().get(1)[1]);
        assertEquals(10, vo.getRows().size());
        assertEquals(25, vo.getDiagramParamMap().get("total"));
        assertTrue(vo.getRows().get(0)[0] instanceof String);
        // An analysis that is not deployed is refused with an exception even though its model
        // exists.
        assertThrows(KDBizException.class, () -> DM.queryByAnalysisId(94102L, 1L, 1, 10));
    }

    @Test
    public void queryByAnalysisIdRefusesAnUnknownId() {
        // The two cases fail with different messages: an id with no analysis record, and an
        // analysis whose model 94999 has no record, where the message names the model number.
        assertEquals("传入的参数“analysisId”值不正确。", assertThrows(KDBizException.class, () -> DM.queryByAnalysisId(999999L, 1L, 1, 10)).getMessage());
        assertEquals("不存在编码为94999的数据模型。", assertThrows(KDBizException.class, () -> DM.queryByAnalysisId(94103L, 1L, 1, 10)).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void vouchersAreAddedAndDeleted() {
        List<Map<String, Object>> vouchers = new ArrayList<>();
        // Voucher numbers alternate with i % 2, so I4-V1 gets rows 1 and 3 and I4-V0 gets row 2.
        // All three are inserted, and I4-V0's row stores an empty description because none was
        // supplied.
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("vouchernumber", "I4-V" + (i % 2));
            row.put("rowno", i);
            row.put("debitamount", 10 * i);
            vouchers.add(row);
        }
        VoucherCURDService vs = (VoucherCURDService) ServiceFactory.getService("VoucherCURDService");
        assertEquals(3, vs.batchAdd(vouchers).getData());
        assertEquals(1L, DB.queryDataSet("t", DBRoute.of("epdm"),
                "select count(1) c from t_epm_voucher where vouchernumber = ? and description = ''", "I4-V0").next().getLong("c"));
        // Deleting through the dispatch helper by voucher number removes both I4-V1 rows. A key
        // that is not a bare column name is answered with code 400.
        EPDMDataResponse<Object> deleted = (EPDMDataResponse<Object>) DispatchServiceHelper.invokeBizService("epm", "epdm",
                "VoucherCURDService", "delete", Collections.singletonMap("vouchernumber", "I4-V1"));
        assertEquals(200, deleted.getCode());
        assertEquals(0L, DB.queryDataSet("t", DBRoute.of("epdm"),
                "select count(1) c from t_epm_voucher where vouchernumber = ?", "I4-V1").next().getLong("c"));
        assertEquals(400, vs.delete(Collections.singletonMap("vouchernumber or 1=1", "x")).getCode());
    }

    @Test
    public void groupedQueriesSumPerGroup() {
        // Grouping by forg with a sum and ascending order gives two groups with E first, whose
        // total is 156. With the compute-job flag set and the total reset to 0, the second group O
        // sums to 169.
        EPDMDataRequest request = request();
        request.setGroups(Collections.singletonList("forg"));
        request.setSelectFields(Arrays.asList("forg", "sum(famount) as total"));
        request.setOrds(Collections.singletonList(new EPDMOrder("forg", "asc")));
        EPDMDataResponse<List<Map<String, Object>>> paged = DM.getQueryStatus(request);
        assertEquals(2, paged.getPager().getTotal());
        assertEquals(0, new BigDecimal(156).compareTo((BigDecimal) paged.getData().get(0).get("total")));
        request.setNeedComputeJob(true);
        request.setTotal(0);
        EPDMDataResponse<List<Map<String, Object>>> job = DM.getQueryStatus(request);
        assertEquals(2, job.getData().size());
        assertEquals(0, new BigDecimal(169).compareTo((BigDecimal) job.getData().get(1).get("total")));
    }
}
