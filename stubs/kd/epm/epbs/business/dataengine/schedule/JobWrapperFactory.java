// Plain stand-in of the compute scheduler: job wrapper of a job type.
package kd.epm.epbs.business.dataengine.schedule;

import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;

public class JobWrapperFactory {
    public static JobWrapper factory(JobTypeEnum type) {
        throw new UnsupportedOperationException();
    }
}
