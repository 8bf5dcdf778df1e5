// Base-library replacement (kd.epm.epbs): query request of the data services; also carries total and last page back.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.database.EpdmWhere;

public class EPDMDataRequest implements Serializable {
    private static final List<String> OPS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "like", "not like");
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
    private List<String> groups;
    private List<String> joins;

    /**
     * 过滤条件（值为 ? 参数）与自定义条件
     */
    public EpdmWhere where() {
        StringJoiner condition = new StringJoiner(" AND ");
        List<Object> vars = new ArrayList<>();
        if (null != filters) {
            for (EPDMFilter filter : filters) {
                condition.add(filter.getOrs().isEmpty() ? condition(filter, vars) : "(" + condition(filter, vars) + ")");
            }
        }
        if (null != customWhere && !customWhere.trim().isEmpty()) {
            condition.add("(" + customWhere.trim().replaceFirst("(?i)^where\\s", "") + ")");
        }
        return new EpdmWhere(condition.toString(), vars.toArray());
    }

    public String order() {
        StringJoiner order = new StringJoiner(",");
        if (null != ords) {
            for (EPDMOrder ord : ords) {
                order.add(ord.getField() + " " + (null == ord.getDirection() ? "asc" : ord.getDirection()));
            }
        }
        return order.toString();
    }

    /**
     * 关联子句，每项形如 left join t_b b on t_a.f = b.f
     */
    public String join() {
        return null == joins ? "" : String.join(" ", joins);
    }

    /**
     * 未传分组字段时为 null
     */
    public GroupEntity group(boolean isClickHouse) {
        if (null == groups || groups.isEmpty()) {
            return null;
        }
        return new GroupEntity(groups, String.join(",", groups));
    }

    private static String condition(EPDMFilter filter, List<Object> vars) {
        String field = filter.getField();
        String op = null == filter.getOp() ? "" : filter.getOp().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        String text;
        if ("is null".equals(op) || "is not null".equals(op)) {
            text = field + " " + op;
        } else if ("in".equals(op) || "not in".equals(op)) {
            Object value = filter.getValue();
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            StringJoiner marks = new StringJoiner(",", "(", ")");
            for (Object v : values) {
                marks.add("?");
                vars.add(v);
            }
            text = field + " " + op + " " + marks;
        } else if (OPS.contains(op)) {
            text = field + " " + op + " ?";
            vars.add(filter.getValue());
        } else {
            throw new KDBizException(String.format("invalid operator %s", filter.getOp()));
        }
        for (EPDMFilter or : filter.getOrs()) {
            text = text + " OR " + condition(or, vars);
        }
        return text;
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

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getJoins() {
        return joins;
    }

    public void setJoins(List<String> joins) {
        this.joins = joins;
    }

    public static class GroupEntity {
        private final List<String> fields;
        private final String groupBy;

        public GroupEntity(List<String> fields, String groupBy) {
            this.fields = fields;
            this.groupBy = groupBy;
        }

        public List<String> getFields() {
            return fields;
        }

        public String getGroupBy() {
            return groupBy;
        }
    }
}
