// Base-library replacement (kd.epm.epbs): receives each row of a query, keyed by lower-case column name.
package kd.epm.epbs.common.ds;

import java.util.Map;

@FunctionalInterface
public interface DBRowSetReaderHandler {

    void handle(Map<String, Object> row);
}
