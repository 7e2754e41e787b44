/*
 * Processes revoke events for chat messages by retrying them through a ZooKeeper-backed delay
 * queue built with Curator. On startup, init builds the queue with a JSON serializer and a
 * blocking consumer, starts it, and launches a thread that takes each due message and passes it to
 * dealRecallMsg. That method looks up quality-check logs by the revoked message id and flags the
 * unflagged ones as revoked. If no log exists yet, it counts the attempt in Redis and re-queues
 * the message with a five-second delay, up to three times. put needs the queue that init has
 * started, and close shuts the queue and stops the loop.
 */
package com.syrizo.scrm.chat.service;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Revoke;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLog;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckLogMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.queue.BlockingQueueConsumer;
import org.apache.curator.framework.recipes.queue.DistributedDelayQueue;
import org.apache.curator.framework.recipes.queue.QueueBuilder;
import org.apache.curator.framework.recipes.queue.QueueSerializer;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class ChatMsgDelayQueueManager {

    private static final Logger log = LoggerFactory.getLogger(ChatMsgDelayQueueManager.class);

    @Autowired
    private CuratorFramework client;

    /**
     * ZooKeeper node path where Curator keeps the queue items, so every instance using this path
     * shares one queue.
     */
    private static String path = "/queue/scrm/0001";

    private DistributedDelayQueue<ChatMsg> queue;

    private BlockingQueueConsumer<ChatMsg> blockingQueueConsumer;

    private Thread consumerThread;

    /**
     * Cleared by close, and the consumer loop reads it only at the top of each pass.
     */
    private AtomicBoolean consumerThreadRun=new AtomicBoolean(true);

    @Autowired
    private QualityCheckLogMapper qualityCheckLogMapper;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @PostConstruct
    public void init(){

        // The listener only logs connection changes, and queued items reach this code through
        // take() in the consumer thread.
        blockingQueueConsumer = new BlockingQueueConsumer<ChatMsg>(new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {
                log.info("stage change, stage={}",connectionState);
            }
        });

        // Messages are stored as UTF-8 JSON through the shared Jackson mapper, and on a Jackson
        // failure each method prints the stack trace and returns null.
        QueueSerializer<ChatMsg> serializer = new QueueSerializer<ChatMsg>() {
            @Override
            public byte[] serialize(ChatMsg msg) {
                try {
                    return JacksonUtils.getInstance().writeValueAsString(msg).getBytes(StandardCharsets.UTF_8);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public ChatMsg deserialize(byte[] bytes) {
                try {
                    return JacksonUtils.getInstance().readValue(new String(bytes,StandardCharsets.UTF_8),ChatMsg.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        // A delay queue keeps each item from the consumer until the delivery time passed to put.
        queue = QueueBuilder.builder(client, blockingQueueConsumer, serializer, path).buildDelayQueue();

        try {
            queue.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A RuntimeException from one message is logged, and the loop goes on to the next take.
        consumerThread = new Thread(() -> {
            while (consumerThreadRun.get()) {
                try {
                    ChatMsg chatMsg = blockingQueueConsumer.take();

                    dealRecallMsg(chatMsg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt status that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    log.error("deal delayed chatMsg error", e);
                }

            }
        });
        consumerThread.start();
        log.info("chatMsg delay queue start");
    }

    public void dealRecallMsg(ChatMsg chatMsg){
        Revoke revoke = chatMsg.getRevoke();
        String preMsgId = revoke.getPreMsgId();
        log.info("dealRecallMsg msgId={},preMsgId={}",chatMsg.getMsgId(),preMsgId);
        List<QualityCheckLog> checkLogs = qualityCheckLogMapper.queryByMsgId(preMsgId);
        if (CollectionUtils.isNotEmpty(checkLogs)) {

            // Keeps only logs whose isRevoke is 0, so a second revoke of the same message updates
            // nothing and takes the else branch.
            List<Long> ids = checkLogs.stream().filter(checkLog -> checkLog.getIsRevoke().intValue() == 0).map(checkLog -> checkLog.getId()).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ids)) {
                qualityCheckLogMapper.updateRevoke(ids);
                log.info("recall msg success msgId={},preMsgId={}",chatMsg.getMsgId(),preMsgId);
            }else{
                log.info("msg have been recall, exit. msgId={},preMsgId={}",chatMsg.getMsgId(),preMsgId);
            }

        }else {

            // original message not stored yet: count retries in redis and re-queue with a delay
            Long increment = redisTemplate.opsForValue().increment(preMsgId);
            // The expiry is reset on every attempt, so the counter lives 120 seconds past the
            // latest try. Example: the misses count 1, 2 and 3, and each is re-queued; the fourth
            // miss counts 4, which is above 3, so the message is dropped after three retries.
            redisTemplate.expire(preMsgId,120, TimeUnit.SECONDS);
            if(increment>3){
                log.info("重试3次后未找到需要撤回的消息,msgId={},revokeMsgId={}, exit",chatMsg.getMsgId(),preMsgId);
                return;
            }

            put(chatMsg);
            log.info("recall msg put into delayQueue, msgId={}, preMsgId={},第{}次",chatMsg.getMsgId(),preMsgId,increment);

        }

    }
    /**
     * Closes the queue first and then clears the run flag.
     */
    @PreDestroy
    public void close(){
        try {
            queue.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        consumerThreadRun.getAndSet(false);

    }


    public void put(ChatMsg msg){

        try {
            // Delivery time is now plus 5000 ms, so take() gets the message about five seconds
            // later; an enqueue failure is only printed.
            queue.put(msg,System.currentTimeMillis()+5*1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
