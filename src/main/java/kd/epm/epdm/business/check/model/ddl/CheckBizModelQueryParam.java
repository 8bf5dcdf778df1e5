/*
 * Adds a set of fields to select and an array of extra filter conditions to the scene and type,
 * for use in a read.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.Collection;
import java.util.LinkedHashSet;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 对账情景表的查询参数：查询字段和过滤条件
 */
public class CheckBizModelQueryParam extends CheckBizModelMultParam {

    /**
     * Callers fill this live set through the getter; insertion order is kept and a repeated key
     * appears once.
     */
    private final Collection<String> selectFieldKeys = new LinkedHashSet<>(16);

    private QFilter[] filters;

    public CheckBizModelQueryParam(long sceneId, CheckMainModelTypeEnum type) {
        super(sceneId, type);
    }

    public Collection<String> getSelectFieldKeys() {
        return selectFieldKeys;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
