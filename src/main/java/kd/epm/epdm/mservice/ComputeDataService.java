/*
 * Declares one operation, syncDimStruct, that maps a parameter map to a result map.
 */
package kd.epm.epdm.mservice;

import java.util.Map;

public interface ComputeDataService {

    Map<String,Object> syncDimStruct(Map<String,Object> dataMap);
}
