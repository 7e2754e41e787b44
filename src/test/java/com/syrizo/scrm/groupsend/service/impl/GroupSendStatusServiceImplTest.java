/*
 * Tests how handleWeworkOpResponse settles a send made through a member's phone client. Each
 * detail is first put into SENDING with a fresh request id. A response carrying that id, a code, a
 * message and an optional WeChat error is then handed to the service, and the detail is reloaded.
 * The first test checks that success marks the detail, its task and the member's send record as
 * sent and publishes an SOP callback to Kafka keyed by the task id. The second maps answer codes
 * to detail statuses and remarks and checks the task's status after its details are settled.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest.readUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.link.common_dto.dto.OpBaseResponse;
import cn.mirevo.link.common_dto.dto.WxErr;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.groupsend.service.GroupSendStatusService;
import java.util.List;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Results of phone-client sends reported back by request id: the detail, its task, the member's send record, SOP callbacks. */
@SpringBootTest(classes = Main.class)
class GroupSendStatusServiceImplTest extends SendBTestSupport {
    @Autowired GroupSendStatusService service;
    @Autowired MessageGroupSendWeworkMapper sendWeworkMapper;
    @Autowired SopTaskDetailMapper sopTaskDetailMapper;
    /**
     * Broker and topic used to read back the callback published for the SOP task detail.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.sop_task_callback}") String sopTopic;

    /**
     * Creates a SENDING detail for the current member and stores a unique request id on it. That
     * id is what the response is matched by, so it must be saved before report() runs.
     */
    MessageGroupSendDetail sending(MessageGroupSendTask t) {
        MessageGroupSendDetail d = detail(t, me, "wm" + uid(), 1, SendStatus.SENDING);
        d.setRequestId("req" + uid());
        detailMapper.updateByPrimaryKeySelective(d);
        return d;
    }

    /**
     * Builds the response from the detail's request id and hands it to the service. It returns the
     * reloaded detail, so the assertions see what was stored.
     */
    MessageGroupSendDetail report(MessageGroupSendDetail d, int code, String msg, WxErr wxErr) {
        OpBaseResponse r = new OpBaseResponse();
        r.setRequestId(d.getRequestId());
        r.setCode(code);
        r.setMsg(msg);
        r.setWxErr(wxErr);
        service.handleWeworkOpResponse(r);
        return reload(d);
    }

    @Test
    void successfulSendSettlesDetailTaskAndMemberRecordAndCallsTheSopBack() {
        MessageGroupSendTask t = task(3, 1, SendStatus.SENDING.getValue(), "[]");
        MessageGroupSendDetail d = sending(t);
        // A send record for this member and task, still TO_BE_SEND, so the test can check that
        // success updates it too.
        MessageGroupSendWework w = new MessageGroupSendWework();
        w.setBizId(biz.getId());
        w.setCorpId(corpId);
        w.setTaskId(t.getId());
        w.setSendWeworkNum(me.getNum());
        w.setSendStatus(SendStatus.TO_BE_SEND.getValue());
        w.setIsDeleted(0);
        sendWeworkMapper.insertSelective(w);
        // An SOP task detail tied to the task id and to the detail's receiver, which makes the
        // success produce a callback to the SOP job.
        SopTaskDetail sop = new SopTaskDetail();
        sop.setBizId(biz.getId());
        sop.setFkId(t.getId());
        sop.setTaskType(1);
        sop.setCustomerId(d.getReceiveId());
        sop.setIsDeleted(0);
        sopTaskDetailMapper.insertSelective(sop);

        MessageGroupSendDetail done = report(d, 0, "ok", null);

        assertEquals(SendStatus.ALREADY_SEND.getValue(), done.getStatus());
        assertNotNull(done.getSendCompleteTime());
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(t).getSendStatus());
        MessageGroupSendWework w1 = sendWeworkMapper.selectByPrimaryKey(w.getId());
        assertEquals(SendStatus.ALREADY_SEND.getValue(), w1.getSendStatus());
        // The record's send time must equal the support's past time, compared in whole seconds.
        assertEquals(past.getTime() / 1000, w1.getSendTime().getTime() / 1000);
        // readUntil collects the messages seen up to one concerning this receiver, and the last
        // one is taken as the callback. It must be keyed by the task id and carry status 2, with
        // the detail id as subTaskId.
        List<ConsumerRecord<String, String>> seen = readUntil(bootstrap, sopTopic, d.getReceiveId());
        ConsumerRecord<String, String> callback = seen.get(seen.size() - 1);
        assertEquals(String.valueOf(t.getId()), callback.key());
        assertTrue(callback.value().contains("\"status\":2") && callback.value().contains("\"subTaskId\":" + d.getId()), callback.value());
    }

    @Test
    void eachAnswerCodeGivesItsDetailStatusAndReasonAndTheTaskFollowsItsDetails() {
        MessageGroupSendTask t = task(3, 1, SendStatus.SENDING.getValue(), "[]");
        // Code 1003 gives an expired detail with a fixed remark. Code 1006 puts the detail back to
        // TO_BE_SEND and keeps the response message as its remark. Code 2001 fails the detail with
        // a remark that starts with a fixed prefix.
        MessageGroupSendDetail expire = report(sending(t), 1003, "x", null);
        assertEquals(SendStatus.ALREADY_EXPIRE.getValue(), expire.getStatus());
        assertEquals("已过期", expire.getRemark());
        MessageGroupSendDetail busy = report(sending(t), 1006, "busy", null);
        assertEquals(SendStatus.TO_BE_SEND.getValue(), busy.getStatus());
        assertEquals("busy", busy.getRemark());
        MessageGroupSendDetail limited = report(sending(t), 2001, "x", null);
        assertEquals(SendStatus.SEND_FAIL.getValue(), limited.getStatus());
        assertTrue(limited.getRemark().startsWith("微信返回：消息发送频繁"));
        // Under a code with no rule of its own, a WxErr's errMsg becomes the remark.
        WxErr refused = new WxErr();
        refused.setErrCode(123);
        refused.setErrMsg("对方拒收了你的消息");
        assertEquals("对方拒收了你的消息", report(sending(t), 7777, "x", refused).getRemark());
        // With neither a message nor a WxErr, a fixed fallback remark is stored.
        assertEquals("处理异常,原因未知", report(sending(t), 7777, null, null).getRemark());
        // For code 1001 the message is cut at "errMsg:" and the part before it kept, trailing
        // space included: "offline errMsg: gone" gives "offline ".
        assertEquals("offline ", report(sending(t), 1001, "offline errMsg: gone", null).getRemark());
        // After these reports the task is still SENDING, while one of its details, the 1006 one,
        // is back at TO_BE_SEND.
        assertEquals(SendStatus.SENDING.getValue(), reload(t).getSendStatus());
        // A response with no request id at all must be handled without throwing.
        service.handleWeworkOpResponse(new OpBaseResponse());

        // When a task's only detail fails, the task ends as ALREADY_SEND, so a failed detail
        // counts as finished for its task.
        MessageGroupSendTask failedOnly = task(3, 1, SendStatus.SENDING.getValue(), "[]");
        assertEquals(SendStatus.SEND_FAIL.getValue(), report(sending(failedOnly), 1001, "offline", null).getStatus());
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(failedOnly).getSendStatus());
    }
}
