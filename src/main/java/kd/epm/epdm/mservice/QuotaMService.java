/*
 * Declares one query that takes a parameter map and returns rows as maps.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

public interface QuotaMService {
    List<Map<String, Object>> queryData(Map<String, Object> dataMap);
}
