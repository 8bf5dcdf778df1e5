// Plain stand-in of the compute scheduler: job wrapper of a job type (QUERY: reads business models' cubes).
package kd.epm.epbs.business.dataengine.schedule;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Output;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.olap.OlapServiceHelper;

public class JobWrapperFactory {
    public static JobWrapper factory(JobTypeEnum type) {
        return new QueryJobWrapper();
    }

    /** 每个查询配置是一棵树的唯一节点（以多维模型编码命名），输出该模型的行 */
    private static class QueryJobWrapper implements JobWrapper {
        private final Map<String, MDDQueryJobConfig> nodes = new HashMap<>(4);

        @Override
        public void treePlanting(DAGForest forest, String json, FuncEnv... envs) {
            MDDQueryJobConfig cfg = JSON.parseObject(json, MDDQueryJobConfig.class);
            if (cfg == null || cfg.getCube() == null || cfg.getParam() == null) {
                throw new KDBizException(ResManager.loadKDString("查询任务缺少多维模型或查询参数。", "JobWrapperFactory_1", "epm-epbs-business"));
            }
            nodes.put(cfg.getCube(), cfg);
            forest.getTop().put(cfg.getCube(), Collections.singletonList(cfg.getCube()));
        }

        @Override
        public void submit(Map<String, List<String>> top, Callback callback, FuncEnv... envs) {
            Map<String, List<Map<String, Object>>> dataSets = new HashMap<>(4);
            Map<String, Output> outputs = new LinkedHashMap<>(4);
            for (List<String> tree : top.values()) {
                for (String node : tree) {
                    MDDQueryJobConfig cfg = nodes.get(node);
                    if (cfg == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("任务节点%s不存在。", "JobWrapperFactory_2", "epm-epbs-business"), node));
                    }
                    dataSets.put(node, OlapServiceHelper.queryData(cfg.getCube(), cfg.getModelId(), cfg.isMultiAndNotExtModel(), cfg.getParam()));
                    outputs.put(node, new DataSetOutput(node));
                }
            }
            callback.call(id -> new DB.Rows(dataSets.get(id)), outputs);
        }
    }
}
