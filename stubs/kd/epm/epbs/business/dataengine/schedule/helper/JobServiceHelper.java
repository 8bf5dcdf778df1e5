// Plain stand-in of the compute scheduler: creates and submits compute jobs kept by task id.
package kd.epm.epbs.business.dataengine.schedule.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;

public class JobServiceHelper {
    private static final JobServiceHelper INSTANCE = new JobServiceHelper();

    private final Map<Long, EPDMComputeRequest> jobs = new ConcurrentHashMap<>();

    public static JobServiceHelper get() {
        return INSTANCE;
    }

    /** 建任务：校验任务类型与配置，答复任务ID与其各树的节点 */
    public EPDMComputeResponse create(EPDMComputeRequest req) {
        EPDMComputeResponse response = new EPDMComputeResponse();
        try {
            DAGForest forest = plant(req);
            Long taskId = req.getTaskId() == null ? ID.genLongId() : req.getTaskId();
            jobs.put(taskId, new EPDMComputeRequest(req.getJson(), req.getJobType(), taskId, req.getSourceApp()));
            response.setTaskId(taskId);
            response.setData(forest.getTop());
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            response.setCode(500);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /** 执行任务的各树（trees 为空时执行全部），答复各输出的行 */
    public EPDMComputeResponse submit(Long taskId, Map<String, List<String>> trees, FuncEnv... envs) {
        EPDMComputeResponse response = new EPDMComputeResponse();
        response.setTaskId(taskId);
        EPDMComputeRequest req = taskId == null ? null : jobs.get(taskId);
        if (req == null) {
            response.setCode(500);
            response.setMessage(String.format(ResManager.loadKDString("计算任务%s不存在。", "JobServiceHelper_1", "epm-epbs-business"), taskId));
            return response;
        }
        try {
            JobWrapper wrapper = JobWrapperFactory.factory(type(req.getJobType()));
            DAGForest forest = new DAGForest();
            wrapper.treePlanting(forest, req.getJson(), envs);
            Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>(4);
            wrapper.submit(trees == null || trees.isEmpty() ? forest.getTop() : trees, (session, outputs) -> outputs.forEach((name, out) -> {
                if (out instanceof DataSetOutput) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    DataSet ds = session.readDataSet(((DataSetOutput) out).getId());
                    ds.forEachRemaining(row -> rows.add((Map<String, Object>) row));
                    data.put(name, rows);
                }
            }), envs);
            response.setData(data);
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            response.setCode(500);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /** 参数 envs：函数环境列表 */
    public FuncEnv[] getEnvParams(Map<String, Object> params) {
        Object envs = params.get("envs");
        return envs == null ? new FuncEnv[0] : JSON.parseObject(JSON.toJSONString(envs), FuncEnv[].class);
    }

    private DAGForest plant(EPDMComputeRequest req) {
        DAGForest forest = new DAGForest();
        JobWrapperFactory.factory(type(req.getJobType())).treePlanting(forest, req.getJson());
        return forest;
    }

    private JobTypeEnum type(String jobType) {
        return Arrays.stream(JobTypeEnum.values()).filter(t -> t.name().equals(jobType)).findFirst()
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("不支持的计算任务类型%s。", "JobServiceHelper_2", "epm-epbs-business"), jobType)));
    }
}
