// Base-library replacement (kd.epm.epbs): query request of the data services; also carries total and last page back.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.common.database.EpdmWhere;

public class EPDMDataRequest implements Serializable {
    private String model;
    private String app;
    private String cache;
    private List<EPDMOrder> ords;
    private String dateFormat;
    private boolean gotopage;
    private int page;
    private int size;
    private int total;
    private int lastPage;
    private String customWhere;
    private String link;
    private String dbRoute;
    private boolean oraLike;
    private List<String> selectFields;
    private List<String> distinctFields;
    private boolean needComputeJob;
    private List<EPDMFilter> filters;

    public EpdmWhere where() {
        throw new UnsupportedOperationException();
    }

    public String order() {
        throw new UnsupportedOperationException();
    }

    public String join() {
        throw new UnsupportedOperationException();
    }

    public GroupEntity group(boolean isClickHouse) {
        throw new UnsupportedOperationException();
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public List<EPDMOrder> getOrds() {
        return ords;
    }

    public void setOrds(List<EPDMOrder> ords) {
        this.ords = ords;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public boolean isGotopage() {
        return gotopage;
    }

    public void setGotopage(boolean gotopage) {
        this.gotopage = gotopage;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public String getCustomWhere() {
        return customWhere;
    }

    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public boolean isOraLike() {
        return oraLike;
    }

    public void setOraLike(boolean oraLike) {
        this.oraLike = oraLike;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<String> getDistinctFields() {
        return distinctFields;
    }

    public void setDistinctFields(List<String> distinctFields) {
        this.distinctFields = distinctFields;
    }

    public boolean isNeedComputeJob() {
        return needComputeJob;
    }

    public void setNeedComputeJob(boolean needComputeJob) {
        this.needComputeJob = needComputeJob;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }

    public static class GroupEntity {
        public List<String> getFields() {
            throw new UnsupportedOperationException();
        }

        public String getGroupBy() {
            throw new UnsupportedOperationException();
        }
    }
}
