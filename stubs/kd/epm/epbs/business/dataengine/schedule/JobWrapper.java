// Plain stand-in of the compute scheduler: a job built from its config JSON and run synchronously.
package kd.epm.epbs.business.dataengine.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;

public interface JobWrapper {
    void treePlanting(DAGForest forest, String json, FuncEnv... envs);

    void submit(Map<String, List<String>> top, Callback callback, FuncEnv... envs);

    interface Session {
        DataSet readDataSet(String id);
    }

    interface Callback {
        void call(Session session, Map<String, Output> outputs);
    }
}
