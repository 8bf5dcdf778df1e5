// Plain stand-in of the compute scheduler: function environment of a job source (a data model's table or a business model's cube).
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

public class FuncEnv implements Serializable {
    /** datamodel | bizmodel */
    public String type;
    public String number;
    /** 数据模型所在的数据链接 */
    public String db;
    public String table;
    /** 业务模型所属的体系 */
    public Long model;
}
