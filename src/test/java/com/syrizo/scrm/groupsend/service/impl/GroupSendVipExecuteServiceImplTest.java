/*
 * Tests the service that pushes due details to members' phone clients through the link service's
 * OperateService. executeSendTaskWithTime takes details waiting to be sent, and some outcomes
 * appear only after it returns, so those are polled from the database. One test sends a single
 * detail. Another seeds details that each fail for a different reason: past deadline, sender
 * offline, over a daily limit of one per member, or not in the room. sendRetryMessage retries one
 * detail by id with type 2, or a whole task by task id with type 1, and refuses details still
 * sending and disabled tasks.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.link.service.OperateService;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.groupsend.dto.SendRetryReqDto;
import com.syrizo.scrm.groupsend.service.GroupSendVipExecuteService;
import java.util.Date;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Group sends through members' phone clients (the link service's batch push): due details, their limits, retries. */
@SpringBootTest(classes = Main.class)
class GroupSendVipExecuteServiceImplTest extends SendBTestSupport {
    @Autowired GroupSendVipExecuteService service;
    @Autowired OperateService operateService;

    /**
     * Task content of one text message, as JSON.
     */
    static final String TEXT = "[{\"msgType\":\"text\",\"content\":\"hello\"}]";

    /** The detail once it satisfies done (the sends run on the sender's own lane), within 20 seconds. */
    MessageGroupSendDetail await(MessageGroupSendDetail d, Predicate<MessageGroupSendDetail> done) throws InterruptedException {
        // Reloads every 200 ms for up to 20 seconds, and the failure message includes the last
        // stored state.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            MessageGroupSendDetail now = reload(d);
            if (done.test(now)) {
                return now;
            }
        }
        throw new AssertionError("detail " + d.getId() + " stayed " + reload(d));
    }

    @Test
    void dueDetailIsPushedToTheOnlineSendersPhone() throws Exception {
        // Only this member is reported online, so details sent by the other member must fail as
        // offline.
        operateService.reportStatus(biz.getId(), me.getWeworkDigitId(), true);
        MessageGroupSendTask t = task(3, 1, SendStatus.TO_BE_SEND.getValue(), TEXT);
        MessageGroupSendDetail d = detail(t, me, "wm" + uid(), 1, SendStatus.TO_BE_SEND);

        service.executeSendTaskWithTime();

        // A pushed detail gets a request id and moves to SENDING, and its task follows.
        MessageGroupSendDetail sent = await(d, x -> x.getRequestId() != null);
        assertEquals(SendStatus.SENDING.getValue(), sent.getStatus());
        assertEquals(SendStatus.SENDING.getValue(), reload(t).getSendStatus());
    }

    @Test
    void expiredOfflineOverTheDailyLimitAndOutOfRoomDetailsFail() throws Exception {
        operateService.reportStatus(biz.getId(), me.getWeworkDigitId(), true);
        Setting limit = new Setting();
        limit.setBizId(biz.getId());
        // A daily limit of one per member: of this member's two open details, the first goes out
        // and the second fails with the over-limit remark.
        limit.setParamName("everydayGroupSendWeworkNumUpperLimit");
        limit.setParamValue("1");
        settingMapper.insertSelective(limit);
        MessageGroupSendTask t = task(3, 1, SendStatus.TO_BE_SEND.getValue(), TEXT);
        MessageGroupSendDetail first = detail(t, me, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        MessageGroupSendDetail second = detail(t, me, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        MessageGroupSendDetail expired = detail(t, me, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        // Deadline moved into the past, so this detail must be stopped with the deadline remark.
        expired.setDeadline(past);
        detailMapper.updateByPrimaryKeySelective(expired);
        MessageGroupSendDetail offline = detail(t, other, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        // A second task of type 4 with receive type 2 and a room-style receiver id, whose detail
        // must fail with the not-in-room remark.
        MessageGroupSendTask rooms = task(4, 2, SendStatus.TO_BE_SEND.getValue(), TEXT);
        MessageGroupSendDetail notInRoom = detail(rooms, me, "wr" + uid(), 2, SendStatus.TO_BE_SEND);

        service.executeSendTaskWithTime();

        // These three outcomes are checked right after the call returns, while the first detail
        // and the room detail are awaited.
        assertEquals("超过终止发送时间,停止发送", reload(expired).getRemark());
        assertEquals("企微不在线", reload(offline).getRemark());
        assertEquals(SendStatus.SEND_FAIL.getValue(), reload(offline).getStatus());
        assertEquals("超出每天群发消息限额", reload(second).getRemark());
        assertNotNull(await(first, x -> x.getRequestId() != null));
        MessageGroupSendDetail r = await(notInRoom, x -> x.getStatus() == SendStatus.SEND_FAIL.getValue());
        assertEquals("不在群内", r.getRemark());
    }

    /**
     * Type 2 makes id a detail id and type 1 a task id. Type 3 is rejected.
     */
    SendRetryReqDto retry(Long id, int type) {
        SendRetryReqDto req = new SendRetryReqDto();
        req.setId(id);
        req.setType(type);
        return req;
    }

    @Test
    void retriesPutFailedDetailsBackToBeSentUnlessSendingOrTheTaskIsDisabled() {
        MessageGroupSendTask t = task(3, 1, SendStatus.ALREADY_SEND.getValue(), TEXT);
        MessageGroupSendDetail failed = detail(t, me, "wm" + uid(), 1, SendStatus.SEND_FAIL);
        failed.setRemark("企微不在线");
        failed.setRequestId("req" + uid());
        failed.setSendCompleteTime(new Date());
        detailMapper.updateByPrimaryKeySelective(failed);

        // Retrying one failed detail sets it back to TO_BE_SEND, clears its remark and request id,
        // and returns its task to TO_BE_SEND.
        service.sendRetryMessage(retry(failed.getId(), 2));

        MessageGroupSendDetail again = reload(failed);
        assertEquals(SendStatus.TO_BE_SEND.getValue(), again.getStatus());
        assertNull(again.getRemark());
        assertNull(again.getRequestId());
        assertEquals(SendStatus.TO_BE_SEND.getValue(), reload(t).getSendStatus());

        MessageGroupSendTask whole = task(3, 1, SendStatus.ALREADY_SEND.getValue(), TEXT);
        // Arrive count set to 5 so the whole-task retry can be seen resetting it to 0.
        whole.setArriveNum(5);
        taskMapper.updateByPrimaryKeySelective(whole);
        MessageGroupSendDetail f1 = detail(whole, me, "wm" + uid(), 1, SendStatus.SEND_FAIL);
        MessageGroupSendDetail f2 = detail(whole, me, "wm" + uid(), 1, SendStatus.ALREADY_EXPIRE);
        MessageGroupSendDetail done = detail(whole, me, "wm" + uid(), 1, SendStatus.ALREADY_SEND);
        // The whole-task retry resets the failed and expired details but leaves the sent one, and
        // puts the task at SENDING. With nothing left to retry, the next call throws.
        service.sendRetryMessage(retry(whole.getId(), 1));
        assertEquals(SendStatus.TO_BE_SEND.getValue(), reload(f1).getStatus());
        assertEquals(SendStatus.TO_BE_SEND.getValue(), reload(f2).getStatus());
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(done).getStatus());
        assertEquals(SendStatus.SENDING.getValue(), reload(whole).getSendStatus());
        assertEquals(0, reload(whole).getArriveNum());
        assertEquals("没有需要重发的消息",
                assertThrows(BusinessException.class, () -> service.sendRetryMessage(retry(whole.getId(), 1))).getMessage());

        // A detail still SENDING cannot be retried.
        MessageGroupSendDetail sending = detail(t, me, "wm" + uid(), 1, SendStatus.SENDING);
        assertEquals("消息正在发送中",
                assertThrows(BusinessException.class, () -> service.sendRetryMessage(retry(sending.getId(), 2))).getMessage());
        // Once the task is disabled, retries by detail id, by task id and with type 3 all throw
        // IllegalArgumentException, and the failed detail keeps its status.
        t.setTaskStatus(0);
        taskMapper.updateByPrimaryKeySelective(t);
        MessageGroupSendDetail disabled = detail(t, me, "wm" + uid(), 1, SendStatus.SEND_FAIL);
        assertThrows(IllegalArgumentException.class, () -> service.sendRetryMessage(retry(disabled.getId(), 2)));
        assertThrows(IllegalArgumentException.class, () -> service.sendRetryMessage(retry(t.getId(), 1)));
        assertThrows(IllegalArgumentException.class, () -> service.sendRetryMessage(retry(t.getId(), 3)));
        assertEquals(SendStatus.SEND_FAIL.getValue(), reload(disabled).getStatus());
    }
}
