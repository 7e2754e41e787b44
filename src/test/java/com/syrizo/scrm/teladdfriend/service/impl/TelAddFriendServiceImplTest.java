/*
 * Integration tests of TelAddFriendService, built on the corp, members (me and other), login and
 * contact helpers of ContactTestSupport. Before each test the corp's token row gets an agent id,
 * which the tests need for the reminder app messages. The helpers build add requests, read a
 * task's detail rows in id order, apply for a single detail, and poll the API for the app messages
 * sent for the corp. The tests then follow a task from its import and sharing-out through
 * application, success or expiry. They also check its lists, statistics, reminders and the
 * callback it writes to the SOP Kafka topic.
 */
package com.syrizo.scrm.teladdfriend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.addfriend.TelAddFriendWelcomeDto;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendDetailDto;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.entity.TelTaskDetailRoom;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelTaskDetailRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.teladdfriend.dto.MobileDto;
import com.syrizo.scrm.teladdfriend.dto.RemindToAddFriendReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskBaseDto;
import com.syrizo.scrm.teladdfriend.dto.TaskDetailDto;
import com.syrizo.scrm.teladdfriend.dto.TaskMobileReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskMobileRespDto;
import com.syrizo.scrm.teladdfriend.dto.TaskSimpleInfoReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskStatisticDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendReq;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendAddReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendApplyDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendDetailReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendListReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendListRespDto;
import com.syrizo.scrm.teladdfriend.service.TelAddFriendService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/**
 * Phone add-friend tasks: phones shared out among members (who are reminded through the app), applied for, added
 * (found among the member's customers, then remarked and tagged) or expired, and the task's reports.
 */
@SpringBootTest(classes = Main.class)
class TelAddFriendServiceImplTest extends ContactTestSupport {
    @Autowired TelAddFriendService service;
    @Autowired TelAddFriendTaskMapper taskMapper;
    @Autowired TelAddFriendTaskDetailMapper detailMapper;
    @Autowired TelTaskDetailRoomMapper taskRoomMapper;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired SopTaskDetailMapper sopTaskDetailMapper;
    /**
     * The Kafka servers and the SOP callback topic that the expiry test reads back through
     * readUntil.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.sop_task_callback}") String sopTopic;

    @BeforeEach
    void appWithAnAgent() {
        // selectOne expects a single token row for the corp; the agent id is written onto it
        // before each test.
        CorpCustomizedToken q = new CorpCustomizedToken();
        q.setCorpId(corpId);
        CorpCustomizedToken t = tokenMapper.selectOne(q);
        t.setAgentId(1000017);
        tokenMapper.updateByPrimaryKeySelective(t);
    }

    static String phone() {
        // Math.random() times 10^9 lies in [0, 10^9), and %09d zero-pads it, so the result always
        // has 11 digits.
        return "13" + String.format("%09d", (long) (Math.random() * 1_000_000_000L));
    }

    /**
     * The first page of at most 10 rows; the service writes the total into its count.
     */
    static PageDto page() {
        PageDto p = new PageDto();
        p.setPageNum(1);
        p.setPageSize(10);
        return p;
    }

    static TelAndRemarkDto tel(String tel, String remark) {
        TelAndRemarkDto t = new TelAndRemarkDto();
        t.setTel(tel);
        // A null remark is left unset, and the stored detail then carries an empty friend remark,
        // as the first test shows.
        if (remark != null) {
            t.setRemark(remark);
        }
        return t;
    }

    /**
     * Builds a manual (addType 1) task due in three days; the LinkedHashSets keep the phones and
     * member nums in the order given, and isDistinct 1 asks the service to drop phones of known
     * customers.
     */
    TelAddFriendAddReqDto req(int isDistinct, List<WeworkUser> members, TelAndRemarkDto... tels) {
        TelAddFriendAddReqDto r = new TelAddFriendAddReqDto();
        r.setTaskName("task-" + uid());
        r.setAddType(1);
        r.setIsDistinct(isDistinct);
        r.setTelAndRemarkDtos(new LinkedHashSet<>(Arrays.asList(tels)));
        r.setWeworkUserNums(members.stream().map(WeworkUser::getNum).collect(Collectors.toCollection(LinkedHashSet::new)));
        r.setDeadline(DateUtils.addDays(new Date(), 3));
        return r;
    }

    /** Adds the task; answers its row. */
    TelAddFriendTask add(TelAddFriendAddReqDto req) {
        // service.add answers the new task's id, so the task is read back as stored.
        return taskMapper.selectByPrimaryKey(service.add(req));
    }

    List<TelAddFriendTaskDetail> details(TelAddFriendTask task) {
        TelAddFriendTaskDetail q = new TelAddFriendTaskDetail();
        q.setTaskNum(task.getNum());
        // Sorting by id gives the detail rows in the order they were inserted, which the tests
        // rely on when they take the first detail.
        return detailMapper.select(q).stream().sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
    }

    TelAddFriendTaskDetail detailOf(TelAddFriendTask task, String tel) {
        // Finds the task's detail for one phone; get() throws if the phone did not become a
        // detail.
        return details(task).stream().filter(d -> d.getTel().equals(tel)).findFirst().get();
    }

    /** The app messages the stand-in took from the corp, once there are count (5 s at most). */
    List<JsonNode> messages(int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        List<JsonNode> list = new ArrayList<>();
        while (true) {
            list.clear();
            // Each call answers the corp's messages as a JSON array, which is why the list is
            // cleared and rebuilt on every pass.
            new ObjectMapper().readTree(new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}",
                    String.class, corpId)).forEach(list::add);
            // After 5 s it answers with however many it has, so callers must still assert the
            // count they expect.
            if (list.size() >= count || System.currentTimeMillis() > end) {
                return list;
            }
            Thread.sleep(50);
        }
    }

    /** Member userid to the description of the reminder it got. */
    static Map<String, String> reminders(List<JsonNode> messages) {
        // A TreeMap keyed by touser, so the map compares equal regardless of order; a member's
        // later message overwrites its earlier one, and only the first news article is read.
        Map<String, String> m = new TreeMap<>();
        for (JsonNode msg : messages) {
            m.put(msg.path("touser").asText(), msg.path("news").path("articles").get(0).path("description").asText());
        }
        return m;
    }

    void apply(TelAddFriendTaskDetail d) {
        TelAddFriendApplyDto a = new TelAddFriendApplyDto();
        a.setDetailNum(d.getNum());
        service.apply(a);
    }

    @Test
    void addSharesThePhonesOutAndRemindsEachMember() throws Exception {
        String a = phone();
        String b = phone();
        String c = phone();
        // Three phones go to two members, and isDistinct 0 keeps all three; a new task is visible
        // and counts its imports.
        TelAddFriendTask task = add(req(0, Arrays.asList(me, other), tel(a, "Ann"), tel(b, null), tel(c, "Cat")));
        assertEquals(Arrays.asList(3, 0, 1, 1), Arrays.asList(task.getImportCount(), task.getIsDistinct(), task.getIsVisible(), task.getAddType()));
        List<TelAddFriendTaskDetail> details = details(task);
        assertEquals(3, details.size());
        Map<String, Long> perMember = details.stream().collect(Collectors.groupingBy(TelAddFriendTaskDetail::getWeworkUserNum, Collectors.counting()));
        // Three phones split between two members come out as 1 and 2, whichever member gets which.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), new HashSet<>(perMember.values()));
        // A new detail has status 0, and the null remark given for phone b is stored as an empty
        // string.
        assertEquals(Arrays.asList(0, "Ann", ""), Arrays.asList(detailOf(task, a).getStatus(), detailOf(task, a).getFriendRemark(),
                detailOf(task, b).getFriendRemark()));

        Map<String, String> expected = new TreeMap<>();
        // Each member's reminder carries the number of phones that member was given, taken from
        // the detail rows above.
        expected.put(me.getWeworkUserId(), "管理员operator为您分配了" + perMember.get(me.getNum()) + "个客户，>>快去添加");
        expected.put(other.getWeworkUserId(), "管理员operator为您分配了" + perMember.get(other.getNum()) + "个客户，>>快去添加");
        List<JsonNode> sent = messages(2);
        assertEquals(expected, reminders(sent));
        String toMe = sent.stream().filter(m -> m.path("touser").asText().equals(me.getWeworkUserId())).findFirst().get()
                .path("news").path("articles").get(0).path("url").asText();
        // The reminder link leads to the member's remind page for this task, carrying corpId,
        // taskNum and the member's num.
        assertTrue(toMe.endsWith("/telAddFriend/remind?corpId=" + corpId + "&taskNum=" + task.getNum() + "&weworkUserNum=" + me.getNum()), toMe);
    }

    @Test
    void theTaskIsReportedInItsListsAndStatistics() {
        List<String> tags = tags("g" + uid(), "new");
        Channel channel = new Channel();
        channel.setNum("c" + uid());
        channel.setBizId(biz.getId());
        channel.setName("fair");
        channel.setIsDeleted(0);
        channelMapper.insertSelective(channel);
        String a = phone();
        String b = phone();
        TelAddFriendAddReqDto req = req(0, Collections.singletonList(me), tel(a, "Ann"), tel(b, "Bob"));
        req.setTagIds(Collections.singleton(tags.get(0)));
        req.setChannelIds(Collections.singleton(channel.getNum()));
        req.setFriendRemark("from fair");
        TelAddFriendWelcomeDto welcome = new TelAddFriendWelcomeDto();
        welcome.setText("welcome");
        req.setFriendWelcome(welcome);
        TelAddFriendTask task = add(req);
        // Only phone a is applied for, which gives the split below: one phone pending, one applied
        // and none added.
        apply(detailOf(task, a));

        TelAddFriendListReqDto listReq = new TelAddFriendListReqDto();
        listReq.setTaskName(task.getTaskName());
        listReq.setPageDto(page());
        List<TelAddFriendListRespDto> tasks = service.taskList(listReq);
        assertEquals(1, tasks.size());
        TelAddFriendListRespDto listed = tasks.get(0);
        // The list answers counts and names: 2 phones imported, 1 applied and 0 added, with the
        // creator, member, tag and channel names resolved from their ids.
        assertEquals(Arrays.asList(task.getNum(), 2, 1, 0, "operator", Collections.singletonList("me"), Collections.singletonList("new"),
                Collections.singletonList("fair")), Arrays.asList(listed.getTaskNum(), listed.getImportTelCount(), listed.getApplyCount(),
                listed.getSuccessCount(), listed.getCreateName(), listed.getWeworkUserNameList(), listed.getTagList(), listed.getChannelList()));

        TelAddFriendDetailReqDto detailReq = new TelAddFriendDetailReqDto();
        detailReq.setTaskNum(task.getNum());
        // Status 1 picks the applied detail; its status and add-type descriptions are display
        // text, and the detail has not joined any room.
        detailReq.setStatus(1);
        detailReq.setPageDto(page());
        List<TelAddFriendDetailDto> rows = service.detailList(detailReq);
        assertEquals(1, (int) detailReq.getPageDto().getCount());
        TelAddFriendDetailDto row = rows.get(0);
        assertEquals(Arrays.asList(a, "Ann", "me", "待通过", "手动", Collections.singletonList("new"), Collections.singletonList("fair"), 0),
                Arrays.asList(row.getTel(), row.getRemark(), row.getWeworkUserName(), row.getStatusDesc(), row.getAddTypeDesc(),
                        row.getTagNames(), row.getChannelList(), row.getIsJoinRoom()));

        TaskMobileReqDto mobiles = new TaskMobileReqDto();
        mobiles.setTaskNum(task.getNum());
        mobiles.setWeworkUserNum(me.getNum());
        // For this member, status 0 keeps only phone b, which has not been applied for yet.
        mobiles.setStatus(0);
        mobiles.setPageDto(page());
        List<TaskMobileRespDto> pending = service.taskMobileList(mobiles);
        assertEquals(Arrays.asList(b, "待添加", 1), Arrays.asList(pending.get(0).getTel(), pending.get(0).getStatusDesc(), mobiles.getPageDto().getCount()));
        TaskSimpleInfoReqDto simple = new TaskSimpleInfoReqDto();
        simple.setTaskNum(task.getNum());
        simple.setWeworkUserNum(me.getNum());
        assertEquals(2, (int) service.taskSimpleInfo(simple).getTotalCount());

        TaskBaseDto base = new TaskBaseDto();
        base.setTaskNum(task.getNum());
        TaskDetailDto detail = service.detail(base);
        // detail resolves the stored channel, member and tag back to their ids and carries the
        // remark and welcome text as given.
        assertEquals(Arrays.asList(channel.getNum(), me.getNum(), tags.get(0), "from fair", "welcome"), Arrays.asList(detail.getChannelList().get(0).getId(),
                detail.getWeworkUserList().get(0).getId(), detail.getTagList().get(0).getId(), detail.getFriendRemark(), detail.getFriendWelcome().getText()));
        TaskStatisticDto stat = service.taskStatistic(base);
        // Of 2 phones, 1 is still to add (b), 1 awaits approval (a) and none has passed, so both
        // rates are 0%.
        assertEquals(Arrays.asList(2, 1, 1, 0, "0%", "0%"), Arrays.asList(stat.getTotalTel(), stat.getRemainAdd(), stat.getRemainPass(),
                stat.getSuccessPass(), stat.getPassPercent(), stat.getAddPassPercent()));

        TelAddFriendAddReqDto edit = new TelAddFriendAddReqDto();
        edit.setTaskNum(task.getNum());
        edit.setFriendRemark("edited");
        // The edit request sets only the friend remark; the fields it leaves null are written too,
        // so the tags become empty and the welcome becomes null.
        service.edit(edit);
        TelAddFriendTask edited = taskMapper.selectByPrimaryKey(task.getId());
        assertEquals(Arrays.asList("edited", ""), Arrays.asList(edited.getFriendRemark(), edited.getTagIds()));
        assertNull(edited.getWelcomeJson());
    }

    @Test
    void anAppliedPhoneFoundAmongTheMembersCustomersIsAddedRemarkedAndTagged() throws Exception {
        List<String> tags = tags("g" + uid(), "tel");
        String a = phone();
        TelAddFriendAddReqDto req = req(0, Collections.singletonList(me), tel(a, "Ann"));
        req.setTagIds(Collections.singleton(tags.get(0)));
        TelAddFriendTask task = add(req);
        TelAddFriendTaskDetail detail = details(task).get(0);
        apply(detail);
        TelAddFriendTaskDetail applied = detailMapper.selectByPrimaryKey(detail.getId());
        // Applying sets status 1 and stamps the apply time, checked here to fall within the last
        // minute.
        assertEquals(1, (int) applied.getStatus());
        assertTrue(System.currentTimeMillis() - applied.getApplyTime().getTime() < 60_000);

        service.addFriendSuccessTask();
        // The success job changes nothing until the member has a customer whose remark mobile is
        // the applied phone.
        assertEquals(1, (int) detailMapper.selectByPrimaryKey(detail.getId()).getStatus());
        WeworkContact ann = contact("Ann");
        relate(me, ann, new Date());
        remarkMobile(me, ann, a, 0);
        // Once the customer exists with phone a as remark mobile, the job marks the detail added
        // (status 2) with that customer's contact id, and pushes the task's remark and tag to the
        // customer.
        service.addFriendSuccessTask();
        TelAddFriendTaskDetail added = detailMapper.selectByPrimaryKey(detail.getId());
        assertEquals(Arrays.asList(2, ann.getContactId()), Arrays.asList(added.getStatus(), added.getContactId()));
        assertEquals("Ann", remoteRemark(me, ann).path("remark").asText());
        assertEquals(Collections.singletonList(tags.get(0)), remoteTags(me, ann));

        // The room membership and the link from the detail to the room make the customer count as
        // joined for the room report.
        WeworkChatRoom room = new WeworkChatRoom();
        room.setCorpId(corpId);
        room.setWeworkRoomId("wr" + uid());
        room.setName("fans");
        roomMapper.insertSelective(room);
        WeworkChatRoomRelation inRoom = new WeworkChatRoomRelation();
        inRoom.setCorpId(corpId);
        inRoom.setWeworkRoomId(room.getWeworkRoomId());
        inRoom.setMemberId(ann.getContactId());
        inRoom.setIsDeleted(0);
        roomRelationMapper.insertSelective(inRoom);
        TelTaskDetailRoom taskRoom = new TelTaskDetailRoom();
        taskRoom.setCorpId(corpId);
        taskRoom.setTaskDetailId(detail.getId());
        taskRoom.setRoomId(room.getWeworkRoomId());
        taskRoomMapper.insertSelective(taskRoom);
        TaskWeworkUserAddFriendReq report = new TaskWeworkUserAddFriendReq();
        report.setTaskNum(task.getNum());
        report.setPageDto(page());
        TaskWeworkUserAddFriendDto mine = service.weworkUserAddList(report).get(0);
        // The member got 1 phone, which passed and joined a room, so each rate is 1 of 1, or 100%.
        assertEquals(Arrays.asList("me", 1, 1, "100%", "100%", 1, "100%"), Arrays.asList(mine.getName(), mine.getAllocateTotal(),
                mine.getSuccessPassCount(), mine.getPassPercent(), mine.getAddPassPercent(), mine.getJoinRoomCount(), mine.getJoinRoomPercent()));
        TelAddFriendDetailReqDto joined = new TelAddFriendDetailReqDto();
        joined.setTaskNum(task.getNum());
        joined.setIsJoinRoom(1);
        // The isJoinRoom filter gives back the joined room's name.
        assertEquals(Collections.singletonList("fans"), service.detailList(joined).get(0).getJoinRoomNames());
    }

    @Test
    void anApplicationUnansweredForAWeekExpiresAndTellsTheSop() {
        String a = phone();
        TelAddFriendTask task = add(req(0, Collections.singletonList(me), tel(a, "Ann")));
        TelAddFriendTaskDetail detail = details(task).get(0);
        // The SOP detail row ties the task id and the phone to the SOP, which is what lets the
        // service report the detail's outcome on the SOP topic.
        SopTaskDetail sop = new SopTaskDetail();
        sop.setFkId(task.getId());
        sop.setTaskType(SopTaskType.TEL_ADD_FRIEND.getValue());
        sop.setCustomerId(a);
        sop.setIsDeleted(0);
        sopTaskDetailMapper.insertSelective(sop);
        apply(detail);
        detail = detailMapper.selectByPrimaryKey(detail.getId());
        // Moving the apply time eight days back puts the application past a week, so the fail job
        // marks it expired (status 3).
        detail.setApplyTime(DateUtils.addDays(new Date(), -8));
        detailMapper.updateByPrimaryKeySelective(detail);

        service.addFriendFailTask();
        assertEquals(3, (int) detailMapper.selectByPrimaryKey(detail.getId()).getStatus());
        // readUntil reads the topic until a record with this phone and status 3 appears; the
        // records are then kept by task-id key and phone, so other tests' messages drop out.
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, sopTopic,
                "\"customerId\":\"" + a + "\",\"status\":3");
        List<JSONObject> mine = seen.stream().filter(r -> r.key().equals(String.valueOf(task.getId())))
                .map(r -> JSON.parseObject(r.value())).filter(m -> a.equals(m.getString("customerId")))
                .collect(Collectors.toList());
        // The apply sent status 1 first, and the expiry then sent status 3 naming the detail as
        // subTaskId with the expired reason.
        assertEquals(Arrays.asList(1, 3), mine.stream().map(m -> m.getInteger("status")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(a, detail.getId(), "已过期"), Arrays.asList(mine.get(1).getString("customerId"),
                mine.get(1).getLong("subTaskId"), mine.get(1).getString("failReason")));
    }

    @Test
    void phonesOfKnownCustomersAreLeftOutWhenAsked() {
        String known = phone();
        String remarked = phone();
        String fresh = phone();
        WeworkContact ann = contact("Ann");
        ann.setMobile(known);
        weworkContactMapper.updateByPrimaryKeySelective(ann);
        // A phone counts as known when it is a customer's mobile, or when any member holds it as a
        // customer's remark mobile.
        remarkMobile(other, contact("Bob"), remarked, 0);

        MobileDto mobiles = new MobileDto();
        mobiles.setMobiles(new HashSet<>(Arrays.asList(known, remarked, fresh)));
        MobileDto filtered = service.getFilterMobiles(mobiles);
        // getFilterMobiles answers the phones it would drop and their count: 2 of the 3, leaving
        // only the fresh one.
        assertEquals(Arrays.asList(2, new HashSet<>(Arrays.asList(known, remarked))), Arrays.asList(filtered.getFilterCount(), filtered.getMobiles()));

        TelAddFriendTask task = add(req(1, Collections.singletonList(me), tel(known, "a"), tel(remarked, "b"), tel(fresh, "c")));
        // With isDistinct 1, only the fresh phone becomes a detail and is counted as imported.
        assertEquals(1, (int) task.getImportCount());
        assertEquals(Collections.singletonList(fresh), details(task).stream().map(TelAddFriendTaskDetail::getTel).collect(Collectors.toList()));
        // A task whose phones are all filtered out is refused with this message.
        assertEquals("去重过滤之后手机号数量为0", assertThrows(BusinessException.class,
                () -> service.add(req(1, Collections.singletonList(me), tel(known, "a")))).getMessage());
    }

    TelAddFriendAddReqDto sop(TelAndRemarkDto... tels) {
        // A marketing-SOP request carries its own corp, business and user, because the callers
        // clear the login before they add.
        TelAddFriendAddReqDto req = req(0, Collections.singletonList(me), tels);
        req.setIsMarketingSop(true);
        req.setCorpId(corpId);
        req.setBizId(biz.getId());
        req.setUserId(user.getId());
        return req;
    }

    static TelAndRemarkDto tel(String tel, String remark, WeworkUser member) {
        // Names the member this phone must go to, instead of letting the service share it out.
        TelAndRemarkDto t = tel(tel, remark);
        t.setWeworkUserNum(member.getNum());
        return t;
    }

    @Test
    void aSopTaskIsHiddenAndGivesEachPhoneToItsOwnMember() {
        String a = phone();
        LoginUtils.clear();
        // The same phone is given to two members, each with its own remark, so the task holds two
        // details for it; an SOP task is hidden (isVisible 0).
        TelAddFriendTask task = add(sop(tel(a, "Ann", me), tel(a, "Ann too", other)));
        assertEquals(0, (int) task.getIsVisible());
        TelAddFriendAddReqDto more = sop(tel(phone(), "Cat", me));
        // Adding with the existing taskNum adds the phone to that task and raises its import count
        // to 3.
        more.setTaskNum(task.getNum());
        add(more);
        assertEquals(3, (int) taskMapper.selectByPrimaryKey(task.getId()).getImportCount());
        Map<String, List<String>> remarks = details(task).stream().collect(Collectors.groupingBy(TelAddFriendTaskDetail::getWeworkUserNum,
                TreeMap::new, Collectors.mapping(TelAddFriendTaskDetail::getFriendRemark, Collectors.toList())));
        Map<String, List<String>> expected = new TreeMap<>();
        expected.put(me.getNum(), Arrays.asList("Ann", "Cat"));
        expected.put(other.getNum(), Collections.singletonList("Ann too"));
        assertEquals(expected, remarks);

        // Logged in again, the task list leaves the hidden SOP task out even when its name is
        // searched for.
        TestLogin.login(redisTemplate, prefix, info);
        TelAddFriendListReqDto listReq = new TelAddFriendListReqDto();
        listReq.setTaskName(task.getTaskName());
        listReq.setPageDto(page());
        assertTrue(service.taskList(listReq).isEmpty());
    }

    @Test
    void aSopTaskLeavesOutPhonesOfKnownCustomersWhenAsked() {
        String known = phone();
        String fresh = phone();
        WeworkContact ann = contact("Ann");
        ann.setMobile(known);
        weworkContactMapper.updateByPrimaryKeySelective(ann);
        LoginUtils.clear();
        TelAddFriendAddReqDto req = sop(tel(known, "Ann", me), tel(fresh, "Cat", me));
        // isDistinct 1 applies to SOP tasks too: the known phone is dropped and only the fresh one
        // is imported.
        req.setIsDistinct(1);
        TelAddFriendTask task = add(req);
        assertEquals(1, (int) task.getImportCount());
        assertEquals(Collections.singletonList(fresh), details(task).stream().map(TelAddFriendTaskDetail::getTel).collect(Collectors.toList()));
    }

    @Test
    void remindToAddFriendRemindsTheMembersWithPhonesLeft() throws Exception {
        TelAddFriendTask task = add(req(0, Arrays.asList(me, other), tel(phone(), "a"), tel(phone(), "b")));
        // The two reminders sent by add are awaited first, so the new one is the third message.
        messages(2);
        // The other member applies for its phone, so only me still has a phone waiting to be
        // added.
        details(task).stream().filter(d -> d.getWeworkUserNum().equals(other.getNum())).forEach(this::apply);
        RemindToAddFriendReqDto remind = new RemindToAddFriendReqDto();
        remind.setTaskNum(task.getNum());
        remind.setTaskName("again");
        remind.setPicUrl("http://127.0.0.1/p.png");
        // A new reminder goes only to members with phones still waiting, titled with the request's
        // name and counting 1 phone.
        service.remindToAddFriend(remind);
        List<JsonNode> sent = messages(3);
        assertEquals(3, sent.size());
        JsonNode again = sent.get(2);
        assertEquals(Arrays.asList(me.getWeworkUserId(), "again", "管理员operator为您分配了1个客户，>>快去添加"), Arrays.asList(again.path("touser").asText(),
                again.path("news").path("articles").get(0).path("title").asText(), again.path("news").path("articles").get(0).path("description").asText()));

        // An unknown task num is refused with this message.
        remind.setTaskNum("none" + uid());
        assertEquals("任务唯一标识不合法", assertThrows(BusinessException.class, () -> service.remindToAddFriend(remind)).getMessage());
    }
}
