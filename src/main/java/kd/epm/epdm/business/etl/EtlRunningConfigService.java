package kd.epm.epdm.business.etl;

import java.util.List;

import kd.epm.epdm.business.etl.vo.RunningConfig;

/**
 * 采集任务运行状态及运行参数
 */
public class EtlRunningConfigService {

    public void saveRunningStatus(long taskId, long deployId, List<RunningConfig.Param> params, String extRemark) {
        throw new UnsupportedOperationException();
    }
}
