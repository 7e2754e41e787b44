/*
 * Integration tests of RemindService: timed reminds stored as a qy_remind row plus one detail row
 * per recipient entry, SOP reminders, and direct app messages. addRemind stores a remind and its
 * details. qyRemind later sends the due, unsent details to their members with the placeholders
 * filled and flags them as sent. modRemind and disableRemind replace or stop the remind tied to a
 * meeting. addSopRemind stores SOP rows that sopRemindTask sends in the background: it groups them
 * per main number and user, writes a notice for each group and marks each row sent or failed. Each
 * test runs under a fresh merchant and corp from RemindTestBase and reads sent messages through
 * that class's helpers.
 */
package com.syrizo.scrm.remind.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.sop.SopRemindType;
import com.syrizo.scrm.dal.marketing.entity.SopRemind;
import com.syrizo.scrm.dal.marketing.mapper.SopRemindMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.system.entity.Notice;
import com.syrizo.scrm.dal.system.mapper.NoticeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.AddSopRemindDto;
import com.syrizo.scrm.remind.dto.req.DelSopRemindDto;
import com.syrizo.scrm.remind.dto.req.DisableRemindReqDto;
import com.syrizo.scrm.remind.dto.req.ModRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.remind.dto.req.RemindUserListReqDto;
import com.syrizo.scrm.remind.dto.resp.RemindUserRespDto;
import com.syrizo.scrm.remind.service.RemindService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Timed reminders (qy_remind) and SOP reminders sent to members as app messages (message stand-in). */
@SpringBootTest(classes = Main.class)
class RemindServiceImplTest extends RemindTestBase {
    @Autowired RemindService service;
    @Autowired QyRemindMapper remindMapper;
    @Autowired QyRemindDetailMapper detailMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired WeworkChatRoomMapper chatRoomMapper;
    @Autowired MeetingMapper meetingMapper;
    @Autowired ParamEncryMapper paramEncryMapper;
    @Autowired SopRemindMapper sopRemindMapper;
    @Autowired NoticeMapper noticeMapper;

    /**
     * past is a minute ago, so details given that time are due at once; future is an hour ahead,
     * so those details stay unsent for the whole test.
     */
    final Date past = new Date(System.currentTimeMillis() - 60_000);
    final Date future = new Date(System.currentTimeMillis() + 3_600_000);
    /**
     * A random fk id keeps this run's reminds apart from others. The remainder is smaller than
     * 10^12 in size, so Math.abs never receives Long.MIN_VALUE and the result is never negative.
     */
    final long fkId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000_000L);

    List<QyRemind> reminds(long fk) {
        QyRemind probe = new QyRemind();
        probe.setCorpId(corpId);
        probe.setFkId(fk);
        // Sorting by id follows insertion order, so a replaced remind comes before the remind that
        // replaced it.
        return remindMapper.select(probe).stream().sorted(Comparator.comparing(QyRemind::getId)).collect(Collectors.toList());
    }

    /**
     * Probes by corp only, with no filter on isDeleted; callers filter where they need to.
     */
    List<QyRemindDetail> details() {
        QyRemindDetail probe = new QyRemindDetail();
        probe.setCorpId(corpId);
        return detailMapper.select(probe);
    }

    static String content(JsonNode message) {
        return message.path("text").path("content").asText();
    }

    @Test
    void dueRemindIsSentOnceWithItsPlaceholdersFilled() throws Exception {
        biz(null);
        authorize(1000002);
        WeworkUser amy = member("Amy");
        WeworkUser bob = member("Bob");
        WeworkUser cy = member("Cy");
        User carol = user("Carol", null);
        WeworkContact dave = new WeworkContact();
        dave.setCorpId(corpId);
        dave.setContactId("wm" + uid);
        dave.setName("Dave");
        contactMapper.insertSelective(dave);
        for (String room : Arrays.asList("R1", "R2")) {
            WeworkChatRoom chat = new WeworkChatRoom();
            chat.setCorpId(corpId);
            chat.setWeworkRoomId("wr" + room + uid);
            chat.setName(room);
            chatRoomMapper.insertSelective(chat);
        }

        // Amy's remark is a contact id with type 1, and Bob's is two chat room ids joined by a
        // comma with type 2; Cy's time lies in the future.
        service.addRemind(new AddRemindReqDto(carol.getId(), bizId, corpId, 2, 1, "hi ${nickname} from ${creator} about ${remark}",
                fkId, carol.getId(), null, Arrays.asList(new RemindDetailReqDto(amy.getNum(), past, dave.getContactId(), 1),
                        new RemindDetailReqDto(bob.getNum(), past, "wrR1" + uid + ",wrR2" + uid, 2),
                        new RemindDetailReqDto(cy.getNum(), future, null, 1))));
        // A new remind starts with status 1 and one detail per entry.
        assertEquals(1, reminds(fkId).get(0).getStatus());
        assertEquals(3, details().size());

        // Only the two past details are due, so Amy and Bob get a message and Cy doesn't.
        service.qyRemind(corpId);
        List<JsonNode> sent = messages();
        assertEquals(2, sent.size());
        assertEquals(amy.getWeworkUserId(), sent.get(0).path("touser").asText());
        assertEquals(1000002, sent.get(0).path("agentid").asInt());
        // ${nickname} becomes the member's name, ${creator} becomes the user's name in brackets,
        // and for type 1 ${remark} becomes the contact's name in brackets.
        assertEquals("hi Amy from [Carol] about [Dave]", content(sent.get(0)));
        assertEquals(bob.getWeworkUserId(), sent.get(1).path("touser").asText());
        // For type 2 the chat room names are joined by a comma inside one pair of brackets.
        assertEquals("hi Bob from [Carol] about [R1,R2]", content(sent.get(1)));
        Map<String, Boolean> isSend = details().stream().collect(Collectors.toMap(QyRemindDetail::getWeworkUserNum, QyRemindDetail::getIsSend));
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(isSend.get(amy.getNum()), isSend.get(bob.getNum()), isSend.get(cy.getNum())));

        // The isSend flags stop a second run from sending the same details again.
        service.qyRemind(corpId);
        assertEquals(2, messages().size());
    }

    @Test
    void meetingRemindCarriesItsLiveLinkListsItsMembersAndIsReplacedOrDisabled() throws Exception {
        biz(null);
        authorize(1000002);
        WeworkUser amy = member("Amy");
        WeworkUser bob = member("Bob");
        User carol = user("Carol", null);
        login(carol);
        Meeting meeting = new Meeting();
        meeting.setBizId(bizId);
        meeting.setCorpId(corpId);
        meeting.setNum("m" + uid);
        meeting.setTitle("live");
        meetingMapper.insertSelective(meeting);
        long meetingId = meeting.getId();

        // The fk id is the meeting id. The text after ## is the link base, and its ${customstr} is
        // filled in at send time.
        service.addRemind(new AddRemindReqDto(carol.getId(), bizId, corpId, 1, 1,
                "${nickname}, ${creator} goes live: ${meetingUrl}##http://live.example/room?code=1${customstr}", meetingId, carol.getId(), 2,
                Arrays.asList(new RemindDetailReqDto(amy.getNum(), past, null, 1), new RemindDetailReqDto(bob.getNum(), past, null, 1))));
        RemindUserListReqDto list = new RemindUserListReqDto();
        list.setMeetingId(meetingId);
        // getRemindWeworkUserList lists the meeting's members, each with sendStatus 0 until that
        // member's detail is sent.
        assertEquals(Arrays.asList(0, 0), statuses(service.getRemindWeworkUserList(list)));

        service.qyRemind(corpId);
        List<JsonNode> sent = messages();
        assertEquals(2, sent.size());
        JsonNode toAmy = sent.stream().filter(m -> m.path("touser").asText().equals(amy.getWeworkUserId())).findFirst().get();
        // ${meetingUrl} becomes an anchor to the link base, with ${customstr} turned into a
        // customstr query parameter holding digits.
        Matcher link = Pattern.compile("Amy, \\[Carol] goes live: <a href=\"http://live\\.example/room\\?code=1&customstr=(\\d+)\">参加直播</a>").matcher(content(toAmy));
        assertTrue(link.matches(), content(toAmy));
        // Those digits are the num of a ParamEncry row whose params contain the meeting id and the
        // member number.
        ParamEncry encrypted = new ParamEncry();
        encrypted.setNum(link.group(1));
        String params = paramEncryMapper.selectOne(encrypted).getParams();
        assertTrue(params.contains(String.valueOf(meetingId)) && params.contains(amy.getNum()), params);
        assertEquals(Arrays.asList(1, 1), statuses(service.getRemindWeworkUserList(list)));

        // The meeting's remind is replaced by one that lists Amy twice, once past and once future,
        // and leaves Bob out.
        service.modRemind(new ModRemindReqDto(1, 2, "${nickname} ${remark}", meetingId, carol.getId(), 1,
                Arrays.asList(new RemindDetailReqDto(amy.getNum(), past, null, 1), new RemindDetailReqDto(amy.getNum(), future, null, 1))));
        List<QyRemind> reminds = reminds(meetingId);
        // The old remind is soft-deleted and a new one inserted; only the new remind's two details
        // stay live.
        assertEquals(Arrays.asList(1, 0), reminds.stream().map(QyRemind::getIsDeleted).collect(Collectors.toList()));
        assertEquals(2, details().stream().filter(d -> d.getIsDeleted() == 0).count());
        List<RemindUserRespDto> members = service.getRemindWeworkUserList(list);
        // Amy is listed once even though she has two details, and her status is 0 because the new
        // details are unsent.
        assertEquals(1, members.size());
        assertEquals(amy.getNum(), members.get(0).getWeworkUserNum());
        assertEquals(0, members.get(0).getSendStatus());

        service.qyRemind(corpId);
        // The third message comes from Amy's due detail; with no remark given, ${remark} leaves
        // empty brackets.
        assertEquals("Amy []", content(messages().get(2)));
        assertEquals(1, service.getRemindWeworkUserList(list).get(0).getSendStatus());

        // Disabling sets the remind's status to 2 and empties the member list, and the next run
        // sends nothing more.
        service.disableRemind(new DisableRemindReqDto(meetingId, 1));
        assertEquals(2, remindMapper.selectByPrimaryKey(reminds.get(1).getId()).getStatus());
        assertTrue(service.getRemindWeworkUserList(list).isEmpty());
        service.qyRemind(corpId);
        assertEquals(3, messages().size());
    }

    static List<Integer> statuses(List<RemindUserRespDto> members) {
        return members.stream().map(RemindUserRespDto::getSendStatus).collect(Collectors.toList());
    }

    @Test
    void textNewsAndBackgroundMessagesReachTheMembers() throws Exception {
        biz(null);
        authorize(1000002);
        // The "|"-joined recipient list reaches touser unchanged, and errCode 0 marks a successful
        // send.
        assertEquals(0, service.sendMsg(corpId, "u1|u2", "hello").getErrCode());
        assertEquals(0, service.sendNewMsg(corpId, "u1", Collections.singletonList(
                service.setArticleNews("title", "desc", "http://page", "http://pic"))).getErrCode());
        // asyncSendMsg returns a non-empty value at once and sends afterwards, which is why the
        // test waits with awaitMessages.
        assertFalse(service.asyncSendMsg(corpId, "u3", "later").isEmpty());

        List<JsonNode> sent = awaitMessages(3);
        assertEquals(3, sent.size());
        assertEquals("u1|u2", sent.get(0).path("touser").asText());
        assertEquals("hello", content(sent.get(0)));
        // setArticleNews builds one news article, and its title, description, url and picture url
        // appear in the sent message as they were given.
        JsonNode article = sent.get(1).path("news").path("articles").get(0);
        assertEquals("news", sent.get(1).path("msgtype").asText());
        assertEquals("title desc http://page http://pic", article.path("title").asText() + " " + article.path("description").asText()
                + " " + article.path("url").asText() + " " + article.path("picurl").asText());
        assertEquals("u3", sent.get(2).path("touser").asText());
        assertEquals("later", content(sent.get(2)));
    }

    /**
     * Builds an SOP reminder for customer type 1; the tests below show that reminders sharing a
     * mainNum and user end up in one message and one notice.
     */
    AddSopRemindDto sop(int type, String content, Date time, long userId, String mainNum, String customerId, long sopId, Long contentId) {
        AddSopRemindDto dto = new AddSopRemindDto();
        dto.setBizId(bizId);
        dto.setRemindType(type);
        dto.setRemindContent(content);
        dto.setRemindTime(time);
        dto.setUserId(userId);
        dto.setMainNum(mainNum);
        dto.setCustomerId(customerId);
        dto.setCustomerType(1);
        dto.setSopId(sopId);
        dto.setSopContentId(contentId);
        return dto;
    }

    List<SopRemind> sopReminds() {
        SopRemind probe = new SopRemind();
        probe.setBizId(bizId);
        return sopRemindMapper.select(probe);
    }

    List<Notice> notices() {
        Notice probe = new Notice();
        probe.setBizId(bizId);
        return noticeMapper.select(probe);
    }

    /** Runs the task (on its own pool) and waits (5 s at most) until no due remind of the merchant is unsent. */
    void runSopTask() throws Exception {
        service.sopRemindTask();
        // The five-second bound makes a task that never marks its reminders fail the assertions
        // instead of hanging the test; failed reminders get status 2, so they end the wait too.
        long deadline = System.currentTimeMillis() + 5000;
        while (sopReminds().stream().anyMatch(r -> r.getSendStatus() == 0 && r.getRemindTime().before(new Date()))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    /** A merchant whose id comes before all others: the task's pool drops merchants beyond its queue (128). */
    void firstBiz() {
        // The remainder lies strictly between -10^12 and 10^12, so the id falls between -10^12 and
        // -1 and is always below zero.
        biz(-Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1_000_000_000_000L) - 1);
    }

    @Test
    void dueSopRemindsAreSentToTheirMembersNoticedAndMarked() throws Exception {
        firstBiz();
        authorize(1000002);
        WeworkUser amy = member("Amy");
        User userA = user("Amy", amy.getWeworkUserId());
        User userB = user("Bob", null);
        String m1 = "M1" + uid, m2 = "M2" + uid, m3 = "M3" + uid;
        // c1 and c2 share type 6, user A and m1. c3 is a type 3 reminder for user B, who has no
        // linked member. c4 is type 1 under m2, and c5 is not yet due.
        service.addSopRemind(Arrays.asList(
                sop(6, "call them${customerList}", past, userA.getId(), m1, "c1", 1L, null),
                sop(6, "call them${customerList}", past, userA.getId(), m1, "c2", 1L, null),
                sop(3, null, past, userB.getId(), m1, "c3", 1L, null),
                sop(1, "ignored", past, userA.getId(), m2, "c4", 2L, null),
                sop(6, "tomorrow", future, userA.getId(), m3, "c5", 3L, null)));

        runSopTask();
        List<JsonNode> sent = messages();
        // Only one app message goes out: c1 and c2 are merged into it, user B has no member to
        // reach, and the type 1 reminder under m2 sends no message.
        assertEquals(1, sent.size());
        assertEquals(amy.getWeworkUserId(), sent.get(0).path("touser").asText());
        // ${customerList} becomes a space followed by a link to the sopRemind page that carries
        // the main number and the user id.
        assertEquals("call them <a href=\"http://127.0.0.1:8080/sopRemind?mainNum=" + m1 + "&userId=" + userA.getId() + "\">>>客户名单</a>",
                content(sent.get(0)));
        Map<String, Integer> status = sopReminds().stream().collect(Collectors.toMap(SopRemind::getCustomerId, SopRemind::getSendStatus));
        // Every due reminder is marked sent even when no message went out for it; c5 stays at 0.
        assertEquals(Arrays.asList(1, 1, 1, 1, 0), Arrays.asList(status.get("c1"), status.get("c2"), status.get("c3"), status.get("c4"), status.get("c5")));

        Map<String, Notice> notices = notices().stream().collect(Collectors.toMap(n -> n.getFkNum() + "/" + n.getReceiveUserId(), n -> n));
        // There is one notice per main number and receiving user: the merged pair, user B's
        // reminder and the m2 reminder.
        assertEquals(3, notices.size());
        Notice toA = notices.get(m1 + "/" + userA.getId());
        // In the notice the customer list becomes a plain bracketed label instead of a link.
        assertEquals("call them「客户名单」", toA.getMessage());
        assertEquals(3, toA.getType());
        // Types 3 and 1 take their text from SopRemindType CALL and GROUP_SEND; c4's own content
        // is not used.
        assertEquals(SopRemindType.CALL.getContent(), notices.get(m1 + "/" + userB.getId()).getMessage());
        assertEquals(SopRemindType.GROUP_SEND.getContent(), notices.get(m2 + "/" + userA.getId()).getMessage());
    }

    @Test
    void sopRemindThatWeworkRefusesIsMarkedFailedWithTheReason() throws Exception {
        firstBiz();
        // With authorize(null), sending is refused, and the refusal is checked below.
        authorize(null);
        WeworkUser amy = member("Amy");
        User userA = user("Amy", amy.getWeworkUserId());
        service.addSopRemind(Collections.singletonList(sop(3, null, past, userA.getId(), "M" + uid, "c1", 1L, null)));

        runSopTask();
        SopRemind failed = sopReminds().get(0);
        // Status 2 marks a failed send and the refusal text is kept as failReason; the notice is
        // still written.
        assertEquals(2, failed.getSendStatus());
        assertEquals("invalid agentid", failed.getFailReason());
        assertEquals(1, notices().size());
        assertTrue(messages().isEmpty());
    }

    @Test
    void sopRemindsAreDeletedBySopStepOrMemberAndBadOnesRefused() {
        biz(null);
        // All three reminders share sop 7; c1 is under content 1 and the others under content 2.
        service.addSopRemind(Arrays.asList(sop(6, null, future, 1L, "M" + uid, "c1", 7L, 1L), sop(3, "mine", future, 1L, "M" + uid, "c2", 7L, 2L),
                sop(6, "x", future, 2L, "M" + uid, "c3", 7L, 2L)));
        Map<String, SopRemind> rows = sopReminds().stream().collect(Collectors.toMap(SopRemind::getCustomerId, r -> r));
        // A null content is stored as an empty string, type 3 stores the CALL text instead of
        // "mine", and a missing template id is stored as 0.
        assertEquals("", rows.get("c1").getRemindContent());
        assertEquals(SopRemindType.CALL.getContent(), rows.get("c2").getRemindContent());
        assertEquals(0L, rows.get("c1").getSopTemplateId());

        DelSopRemindDto step = new DelSopRemindDto();
        step.setSopId(7L);
        step.setSopContentId(1L);
        // Deleting by sop id and content id removes only c1.
        service.delSopRemind(Collections.singletonList(step));
        // c3 belongs to user 2 and is removed; the null entry matches no reminder.
        service.delSopRemindByUserIds(bizId, Arrays.asList(2L, null));
        rows = sopReminds().stream().collect(Collectors.toMap(SopRemind::getCustomerId, r -> r));
        // Deletes are soft, so the rows stay with isDeleted 1, and c2 is untouched.
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(rows.get("c1").getIsDeleted(), rows.get("c2").getIsDeleted(), rows.get("c3").getIsDeleted()));

        // Type 9 is refused as a remind type.
        assertThrows(IllegalArgumentException.class, () -> service.addSopRemind(Collections.singletonList(sop(9, "x", future, 1L, "M", "c", 7L, null))));
        // An empty customer id is refused.
        assertThrows(IllegalArgumentException.class, () -> service.addSopRemind(Collections.singletonList(sop(6, "x", future, 1L, "M", "", 7L, null))));
        assertThrows(IllegalArgumentException.class, () -> service.delSopRemindByUserIds(null, Collections.singletonList(1L)));
        // Still three rows, so the refused calls wrote nothing.
        assertEquals(3, sopReminds().size());
    }
}
