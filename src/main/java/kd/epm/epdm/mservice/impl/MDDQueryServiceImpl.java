/*
 * Serves cube query results in batches through a session handle. connect finds the business model
 * for the cube, opens an OLAP connection, runs the built query and caches the resulting reader
 * under a newly generated long id. queryStream pulls up to batchSize rows from that cached reader
 * on each call, and close releases it. The intended call order is connect, then queryStream until
 * hasNext is false, then close. queryWithR2C takes another path: it runs the query as a job over a
 * DAG and returns the first dataset output.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epdm.mservice.MDDQueryService;

@SDKMsService
public class MDDQueryServiceImpl implements MDDQueryService {

    private static final Log log = LogFactory.getLog(MDDQueryServiceImpl.class);

    /**
     * 缓存数据查询的连接，session vs reader
     */
    private static final Cache<Long, BizModelQueryResultReader> sessionCache = CacheBuilder.newBuilder()
            .expireAfterWrite(120, TimeUnit.MINUTES)
            .removalListener(notification -> {
                if (null != notification.getValue()) {
                    ((BizModelQueryResultReader) notification.getValue()).close();
                }
            })
            .build();

    /**
     * 分批返回数据前，创建查询连接
     *
     * @return session
     */
    @Override
    public Long connect(String cube, Long modelId, MDDQueryParam cfg) {

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModel = null;
        // Picks the first model in the cache whose cube matches; a null cube argument throws a
        // NullPointerException here.
        for (BizModelBean model : epbsModelCache.getBizModelCollection()) {
            if (cube.equals(model.getCube())) {
                bizModel = model;
                break;
            }
        }
        if (null == bizModel) {
            throw new KDBizException("Empty BizModelBean Error.");
        }

        OlapConnection conn = OlapServiceHelper.getOlapConnection(cube, modelId);
        if (null != conn) {
            // The connection is opened before the query runs, and it must be closed by hand if the
            // reader cannot be built.
            conn.Open();
        } else {
            throw new KDBizException("Empty OlapConnection Error.");
        }

        int top = -1;
        // This writes the model's mddx flag into the caller's param object before the SQL is
        // built, so the caller sees the change.
        cfg.setMddx(bizModel.isMddx());
        MDResultSetReader mdResultSetReader;
        try {
            SQLBuilder sql = BizModelQueryServiceHelper.buildSql(cube, top, bizModel.isMultiAndNotExtModel(), cfg);

            mdResultSetReader = OlapServiceHelper.queryDataReader(sql, sql.getCubecatalog(), conn);
        } catch (RuntimeException e) {
            // The connection is not in the session cache yet, so it is closed here.
            conn.close();
            throw e;
        }
        // The generated id is the caller's only handle to the reader; it stays valid until close
        // or expiry.
        Long sessId = ID.genLongId();
        BizModelQueryResultReader bizModelQueryResultReader = new BizModelQueryResultReader(conn, mdResultSetReader);

        sessionCache.put(sessId, bizModelQueryResultReader);
        return sessId;
    }

    /**
     * 指定session和读取的数据行数，批量读取数据
     * 每行数据格式为，Map：key=列名，value=该列的值
     */
    @Override
    public EPDMDataResponse<MDDStreamData> queryStream(Long session, int batchSize) {

        // The response starts as 500 "Error" and is switched to 200 only after a full batch has
        // been read; any failure, including an unknown session, leaves code 500 with the exception
        // message.
        EPDMDataResponse<MDDStreamData> response = new EPDMDataResponse<>(500, "Error");

        try {

            // A null result means the session was never created, was closed, or expired; the
            // localized error thrown here is caught below.
            BizModelQueryResultReader bizModelQueryResultReader = sessionCache.getIfPresent(session);
            if (null == bizModelQueryResultReader) {
                throw new KDBizException(String.format(ResManager.loadKDString("会话ID%s已经失效，请重新连接。", "MDDQueryServiceImpl_1", "epm-epml-mservice", new Object[0]),
                        session));
            }
            MDResultSetReader reader = bizModelQueryResultReader.getReader();
            MDDStreamData streamData = new MDDStreamData();
            streamData.setSession(session);
            streamData.setBatchSize(batchSize);

            streamData.setRows(new ArrayList<>(8));
            streamData.setHasNext(true);
            int count = 0;

            // The batch check runs after a row is added, so no row is advanced past without being
            // returned; the next call's next() moves onto the first unread row.
            while (this.hasNext(reader)) {
                MDResultSetMetaData metaData = reader.getRow().getMetaData();
                Map<String, Object> row = new HashMap<>(8);
                // Columns are keyed by name, so a later column with a duplicate name overwrites
                // the earlier value in the row map.
                for (int i = 0; i < metaData.getColumCount(); i++) {
                    row.put(metaData.getColName(i), reader.getRow().getValue(i));
                }
                streamData.getRows().add(row);
                ++count;
                if (count >= batchSize) {
                    break;
                }
            }
            // hasNext is true only when the batch was filled. With batchSize 100 and 250 rows, the
            // calls return 100 (true), 100 (true), then 50 (false). With exactly 200 rows, a third
            // call returns 0 rows with false. A batchSize of 0 or below still returns one row,
            // because count 1 >= 0 breaks the loop.
            streamData.setHasNext(count > 0 && count >= batchSize);
            response.setData(streamData);
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    @Override
    public EPDMDataResponse<DataSet> queryWithR2C(Long modelId, Long bizModelId, MDDQueryParam param) {

        EPDMDataResponse<DataSet> response = new EPDMDataResponse<>(500, "Error");

        MDDQueryJobConfig jobConfig = new MDDQueryJobConfig();

        try {
            // The config built from the ids and param is serialized with fastjson, and
            // treePlanting turns that JSON into the DAG to run.
            jobConfig.build(modelId, bizModelId, param);

            long t = System.currentTimeMillis();

            String json = JSON.toJSONString(jobConfig);

            JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.QUERY);
            DAGForest dagForest = new DAGForest();
            jobWrapper.treePlanting(dagForest, json, new FuncEnv[0]);
            // The callback stores the first DataSetOutput as the response data; if no output is a
            // DataSetOutput, the data stays null but the code is still set to 200. A failure while
            // reading the dataset is passed on, so the response keeps the error.
            jobWrapper.submit(dagForest.getTop(), (session, outputs) -> {

                try {
                    // 取第一个数据集输出作为结果
                    for (Map.Entry<String, Output> entry : outputs.entrySet()) {
                        Output out = entry.getValue();
                        if (out instanceof DataSetOutput) {
                            // Only the first DataSetOutput found in the map's iteration order is
                            // read; the rest are ignored.
                            response.setData(session.readDataSet(((DataSetOutput) out).getId()));
                            break;
                        }
                    }
                } catch (Exception e1) {
                    log.error(e1.getMessage());
                    throw new KDBizException(e1.getMessage());
                }

            }, new FuncEnv[0]);

            // The elapsed time covers both planting and submitting the job.
            log.info("==================AlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");

            // This is reached only after submit returns without an exception.
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * 关闭查询连接
     */
    @Override
    public void close(Long session) {
        // An unknown or expired session is ignored without error; invalidate still runs, so the
        // entry is gone either way.
        BizModelQueryResultReader reader = sessionCache.getIfPresent(session);
        if (null != reader) {
            reader.close();
        }
        sessionCache.invalidate(session);
    }

    /**
     * Synchronized on the service instance, so calls to next() from all sessions on this instance
     * run one at a time; the row values are read outside this lock.
     */
    private synchronized boolean hasNext(MDResultSetReader reader) {
        return reader.next();
    }
}
