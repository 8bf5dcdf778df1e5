// Base-library replacement (kd.epm.epbs): builds an AND list of QFilters.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder(String prop, String cp, Object value) {
        add(prop, cp, value);
    }

    public QFBuilder and(String prop, String cp, Object value) {
        return add(prop, cp, value);
    }

    public QFBuilder add(String prop, String cp, Object value) {
        filters.add(new QFilter(prop, cp, value));
        return this;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }
}
