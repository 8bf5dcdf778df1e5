package kd.epm.epdm.business.di.consumer;

/**
 * 采集入库批消息的消费者
 */
public class DIIntegrationBatConsumer {
}
