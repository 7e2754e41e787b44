/*
 * Integration tests, run in the full Spring Boot context against the configured database and Kafka
 * broker, for the contact-me QR code service. genQrcode creates a contact way at once, and the
 * test checks it by fetching the URL it returns. addQrcodeTask stores a task with one sub task per
 * state; later calls for autoPass, deletion, welcome, tags and remarks update those rows. Every
 * row is tied to a corp id built from a random uid, so tests share the database without reading
 * each other's rows. queued reads the sync topic back from its start and counts the messages for
 * each state.
 */
package com.syrizo.scrm.wework.qyqrcode.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.QrCodeService;
import com.syrizo.scrm.common.service.dto.AddFriendRemarkConfigDto;
import com.syrizo.scrm.common.service.dto.AddQrcodeDto;
import com.syrizo.scrm.common.service.dto.AutoPassReq;
import com.syrizo.scrm.common.service.dto.FriendWelcomeDto;
import com.syrizo.scrm.common.service.dto.QrConfigDto;
import com.syrizo.scrm.common.service.dto.TagConfigDto;
import com.syrizo.scrm.common.service.dto.WelcomeConfigDto;
import com.syrizo.scrm.common.service.dto.req.qrcode.GenQrcodeReq;
import com.syrizo.scrm.common.service.dto.resp.qrcode.GenQrcodeResp;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeSubTask;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeTask;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeSubTaskMapper;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Contact-me QR codes: made at once through WeChat Work's API, or queued as tasks of states for the sync. */
@SpringBootTest(classes = Main.class)
class QrcodeServiceImplTest {
    @Autowired QrCodeService qrCodeService;
    @Autowired QyQrcodeTaskMapper taskMapper;
    @Autowired QyQrcodeSubTaskMapper subTaskMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.task_config_contact_way}") String topic;

    /**
     * Twelve hex characters from a random UUID; it ends every id, state and name these tests
     * write, and queued keeps only messages whose value ends with it.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String corpId = "wwqr" + uid;

    /** A member of the corp, and with authorized the corp's customized app. */
    String member(boolean authorized) {
        // The returned num is what the service takes as weworkUserNum, while the user id zhang+uid
        // is what the contact way's user list must show.
        WeworkUser u = new WeworkUser();
        u.setCorpId(corpId);
        u.setWeworkUserId("zhang" + uid);
        u.setNum("n" + uid);
        weworkUserMapper.insertSelective(u);
        // Without this authorized customized-app token, genQrcode refuses the member with
        // PARAM_ERROR, as genQrcodeRefusals checks.
        if (authorized) {
            CorpCustomizedToken t = new CorpCustomizedToken();
            t.setCorpId(corpId);
            t.setSuiteId(customizedId);
            t.setPermanentCode("permanent-" + uid);
            t.setIsAuth(1);
            tokenMapper.insertSelective(t);
        }
        return u.getNum();
    }

    GenQrcodeReq gen(String num, String state, int autoPass) {
        GenQrcodeReq req = new GenQrcodeReq();
        req.setWeworkUserNum(num);
        req.setState(state);
        req.setAutoPass(autoPass);
        return req;
    }

    /**
     * Always names the member n+uid; the task tests never insert that member and addQrcodeTask
     * still succeeds, and a config with no states is accepted too.
     */
    QrConfigDto config(int totalCount, String... states) {
        QrConfigDto c = new QrConfigDto();
        c.setWeworkUserNum("n" + uid);
        c.setTotalCount(totalCount);
        c.setStateList(Arrays.asList(states));
        return c;
    }

    /**
     * bizId 7 and autoPass 1 are fixed, so a stored task starts at autoPass 1 and a later
     * updateQrcodeAutoPass to 1 changes nothing.
     */
    void addTask(QrConfigDto... configs) {
        AddQrcodeDto dto = new AddQrcodeDto();
        dto.setBizId(7L);
        dto.setCorpId(corpId);
        dto.setAutoPass(1);
        dto.setQrConfigs(Arrays.asList(configs));
        qrCodeService.addQrcodeTask(dto);
    }

    List<QyQrcodeSubTask> subTasks() {
        QyQrcodeSubTask q = new QyQrcodeSubTask();
        q.setCorpId(corpId);
        // Sorted by id so that index 0 is the sub task with the smallest id; the tests expect that
        // order to follow the order the states were given.
        return subTaskMapper.select(q).stream().sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
    }

    /** The messages of this test's corp on the sync topic, key to count, once total have come (or after 10 s). */
    Map<String, Integer> queued(int total) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A fresh group id has no committed offsets, so auto.offset.reset=earliest makes this
        // consumer read from the topic's start and see messages sent before it subscribed.
        p.put("group.id", "test-" + UUID.randomUUID());
        p.put("auto.offset.reset", "earliest");
        Map<String, Integer> keys = new TreeMap<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            int seen = 0;
            // Polls until total matching messages are counted or 10 seconds pass; on timeout the
            // partial map is returned and the caller's equality check fails with it.
            for (long end = System.currentTimeMillis() + 10_000; seen < total && System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(300))) {
                    // Message values are states, and every state in this class ends with uid, so
                    // messages of other tests and runs are skipped.
                    if (r.value().endsWith(uid)) {
                        // Each key must be qrcodeSubTask followed by the state itself.
                        assertEquals("qrcodeSubTask" + r.value(), r.key());
                        // Counts repeats per state, e.g. a state queued on creation and again
                        // after an autoPass change maps to 2.
                        keys.merge(r.value(), 1, Integer::sum);
                        seen++;
                    }
                }
            }
        }
        return keys;
    }

    @Test
    void genQrcodeMakesAContactWayForTheMember() {
        String num = member(true);
        // autoPass 1 must become skip_verify true in the created contact way; autoPass 0 further
        // down must make it false.
        GenQrcodeResp resp = qrCodeService.genQrcode(gen(num, "s" + uid, 1));
        assertEquals(num, resp.getWeworkUserNum());
        assertEquals("s" + uid, resp.getState());
        // The qrCode URL answers with the contact way as JSON, so its fields can be compared with
        // the request and the response.
        JsonNode way = new RestTemplate().getForObject(resp.getQrCode(), JsonNode.class);
        assertEquals(resp.getConfigId(), way.path("config_id").asText());
        // The contact way lists the member's user id, zhang+uid, not the num that the request
        // used.
        assertEquals("[\"zhang" + uid + "\"]", way.path("user").toString());
        assertEquals(Arrays.asList(1, 2, true), Arrays.asList(way.path("type").asInt(), way.path("scene").asInt(), way.path("skip_verify").asBoolean()));
        assertFalse(new RestTemplate().getForObject(qrCodeService.genQrcode(gen(num, "t" + uid, 0)).getQrCode(), JsonNode.class)
                .path("skip_verify").asBoolean());
    }

    @Test
    void genQrcodeRefusals() {
        // The member exists but has no authorized token at this point.
        String num = member(false);
        // An unknown num and a blank state both end in IllegalArgumentException, unlike the
        // BusinessException with PARAM_ERROR for the missing token.
        assertThrows(IllegalArgumentException.class, () -> qrCodeService.genQrcode(gen("none" + uid, "s", 1)));
        assertThrows(IllegalArgumentException.class, () -> qrCodeService.genQrcode(gen(num, " ", 1)));
        BusinessException unauthorized = assertThrows(BusinessException.class, () -> qrCodeService.genQrcode(gen(num, "s", 1)));
        assertEquals(CommonErrorCode.PARAM_ERROR, unauthorized.getErrorCode());
        // Authorizing the corp now leaves the state's length as the only reason for the next
        // refusal.
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        BusinessException tooLong = assertThrows(BusinessException.class,
                () -> qrCodeService.genQrcode(gen(num, "state-longer-than-thirty-chars-" + uid, 1)));
        assertTrue(tooLong.getMessage().contains("state exceeds 30 characters"), tooLong.getMessage());
    }

    @Test
    void tasksQueueEachStateAndAutoPassOrDeletionQueuesItAgain() {
        // Three configs for the same member: states a and b with welcome and tags, state x, and
        // one with no states; the asserts below show only the first becomes a task with sub tasks.
        QrConfigDto first = config(2, "a" + uid, "b" + uid);
        FriendWelcomeDto welcome = new FriendWelcomeDto();
        welcome.setText("hello");
        first.setFriendWelcome(welcome);
        first.setTagIds(Arrays.asList("t1", "t2"));
        addTask(first, config(2, "x" + uid), config(0));
        QyQrcodeTask q = new QyQrcodeTask();
        q.setCorpId(corpId);
        List<QyQrcodeTask> tasks = taskMapper.select(q);
        assertEquals(1, tasks.size());
        QyQrcodeTask task = tasks.get(0);
        // The welcome is stored as JSON with null attachments kept, tag ids are joined with
        // commas, and qrcodeCount is the first config's totalCount of 2.
        assertEquals(Arrays.asList("n" + uid, 2, 1, "{\"text\":\"hello\",\"attachments\":null}", "t1,t2"),
                Arrays.asList(task.getWeworkUserNum(), task.getQrcodeCount(), task.getAutoPass(), task.getWelcomeJson(), task.getTagIds()));
        List<QyQrcodeSubTask> subs = subTasks();
        assertEquals(Arrays.asList("a" + uid + ":0", "b" + uid + ":0"),
                subs.stream().map(s -> s.getState() + ":" + s.getIsSync()).collect(Collectors.toList()));
        assertTrue(subs.stream().allMatch(s -> task.getId().equals(s.getTaskId())));

        // Marks both sub tasks synced and gives them config ids, so later steps can show which
        // calls reset isSync and which find a sub task by config id.
        for (QyQrcodeSubTask s : subs) {
            s.setIsSync(1);
            s.setQrConfigId("cfg-" + s.getState());
            subTaskMapper.updateByPrimaryKeySelective(s);
        }
        AutoPassReq autoPass = new AutoPassReq();
        autoPass.setCorpId(corpId);
        autoPass.setWeworkUserNums(Collections.singletonList("n" + uid));
        autoPass.setAutoPass(1);
        // autoPass 1 equals the task's current value, so isSync stays 1.
        qrCodeService.updateQrcodeAutoPass(autoPass);
        assertEquals(1, subTasks().get(0).getIsSync());
        autoPass.setAutoPass(0);
        // Changing to 0 updates the task and clears isSync on each of its sub tasks, which queues
        // them again.
        qrCodeService.updateQrcodeAutoPass(autoPass);
        assertEquals(0, taskMapper.selectByPrimaryKey(task.getId()).getAutoPass());
        assertEquals(Arrays.asList(0, 0), subTasks().stream().map(QyQrcodeSubTask::getIsSync).collect(Collectors.toList()));

        // Deletion goes by qrConfigId: cfg-none matches nothing and is ignored, and only b is
        // marked deleted.
        qrCodeService.delQrcode(corpId, Arrays.asList("cfg-b" + uid, "cfg-none"));
        assertEquals(Arrays.asList(0, 1), subTasks().stream().map(QyQrcodeSubTask::getIsDeleted).collect(Collectors.toList()));

        // Expected counts: a once on creation and once after the autoPass change; b the same plus
        // once after deletion; x never, as it got no sub task, 5 messages in all.
        Map<String, Integer> expected = new TreeMap<>();
        expected.put("a" + uid, 2);
        expected.put("b" + uid, 3);
        assertEquals(expected, queued(5));
        // Empty requests are refused with BusinessException.
        assertThrows(BusinessException.class, () -> qrCodeService.updateQrcodeAutoPass(new AutoPassReq()));
        assertThrows(BusinessException.class, () -> qrCodeService.addQrcodeTask(new AddQrcodeDto()));
    }

    @Test
    void welcomeTagsAndRemarkAreSetByState() {
        // One task with sub tasks a and b, at autoPass 1.
        addTask(config(2, "a" + uid, "b" + uid));
        WelcomeConfigDto welcome = new WelcomeConfigDto();
        welcome.setState("a" + uid);
        welcome.setFriendWelcome(new FriendWelcomeDto());
        welcome.getFriendWelcome().setText("hi");
        WelcomeConfigDto none = new WelcomeConfigDto();
        none.setState("b" + uid);
        // b's entry has no welcome and the third has no state; the call still succeeds, and b's
        // welcomeJson becomes an empty string, not null.
        qrCodeService.setWelcomeConfig(corpId, Arrays.asList(welcome, none, new WelcomeConfigDto()));
        TagConfigDto tags = new TagConfigDto();
        tags.setState("b" + uid);
        tags.setTagIds(Arrays.asList("t1", "t2"));
        qrCodeService.setTagConfig(corpId, Collections.singletonList(tags));
        AddFriendRemarkConfigDto remark = new AddFriendRemarkConfigDto();
        remark.setState("a" + uid);
        remark.setRemark("from poster");
        qrCodeService.setAddFriendRemarkConfig(corpId, remark);
        // The same remark for another corp id does not fail and leaves this corp's rows as
        // asserted below.
        qrCodeService.setAddFriendRemarkConfig("ww-other", remark);

        List<QyQrcodeSubTask> subs = subTasks();
        // Each setting touched only the state it named: a has a welcome and a remark but null
        // tags, b has tags but no remark.
        assertEquals(Arrays.asList("{\"text\":\"hi\",\"attachments\":null}", null, "from poster"),
                Arrays.asList(subs.get(0).getWelcomeJson(), subs.get(0).getTagIds(), subs.get(0).getAddFriendRemark()));
        assertEquals(Arrays.asList("", "t1,t2", null),
                Arrays.asList(subs.get(1).getWelcomeJson(), subs.get(1).getTagIds(), subs.get(1).getAddFriendRemark()));

        // A blank corp id and an empty tag list give PARAM_ERROR; a null remark config is a
        // BusinessException, while one without a state is an IllegalArgumentException.
        assertEquals(CommonErrorCode.PARAM_ERROR, assertThrows(BusinessException.class,
                () -> qrCodeService.setWelcomeConfig(" ", Collections.singletonList(welcome))).getErrorCode());
        assertEquals(CommonErrorCode.PARAM_ERROR, assertThrows(BusinessException.class,
                () -> qrCodeService.setTagConfig(corpId, Collections.emptyList())).getErrorCode());
        assertThrows(BusinessException.class, () -> qrCodeService.setAddFriendRemarkConfig(corpId, null));
        assertThrows(IllegalArgumentException.class, () -> qrCodeService.setAddFriendRemarkConfig(corpId, new AddFriendRemarkConfigDto()));
    }
}
