// Plain stand-in of the compute scheduler: function environment handed to a job (no members are called).
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

public class FuncEnv implements Serializable {
}
