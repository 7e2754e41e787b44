/*
 * Exercises the SOP service against a running application context. SOPs built by the local helpers
 * are saved through addOrMod, found again by title through sopList, and read back through
 * sopDetail. They are then compared with the group send tasks stored under fk type 10 and the
 * SOP's id. The first test checks that the children and the stored tasks have the same task
 * numbers in the same order. The second test walks one SOP through disabling, an edit, deletion
 * and a refused delete, where the SOP's send status was forced to 3 first.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.dal.groupsend.dto.SopListReq;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSop;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSopMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.sop.EditSopReqDto;
import com.syrizo.scrm.groupsend.dto.request.sop.SopAddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.sop.SopContentAndTimeDto;
import com.syrizo.scrm.groupsend.dto.request.sop.SopDateGroup;
import com.syrizo.scrm.groupsend.dto.response.sop.SopListRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendSopService;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SOPs of group sends: a plan of manual group send tasks, one a send time, to the customers selected once for all. */
@SpringBootTest(classes = Main.class)
class GroupSendSopServiceImplTest extends SendBTestSupport {
    @Autowired GroupSendSopService service;
    /**
     * Turns an SOP number into its row, whose id the task queries by fk id need.
     */
    @Autowired MessageGroupSopMapper sopMapper;

    /**
     * Builds one timed child whose deadline is exactly 86,400,000 ms after the send time. For
     * example, a send at 10:00 gets a deadline of 10:00 the next day. Its reminder dates hold only
     * the send time, and its content is a single text message.
     */
    SopContentAndTimeDto child(Date sendTime, String text) {
        SopContentAndTimeDto c = new SopContentAndTimeDto();
        c.setSendTime(sendTime);
        c.setDeadlineTime(new Date(sendTime.getTime() + 86_400_000));
        c.setRemindType(1);
        c.setRemindDates(Lists.newArrayList(sendTime));
        c.setRemind("send it");
        UniformMsgDto text1 = new UniformMsgDto();
        text1.setMsgType("text");
        text1.setContent(text);
        c.setContentList(Lists.newArrayList(text1));
        return c;
    }

    /**
     * Puts every child into one date group dated by the first child's send time, so children days
     * apart still sit in that group. At least one child is required, or children[0] throws.
     * Contacts are selected by the current member's number.
     */
    SopAddOrModReq sop(String title, SopContentAndTimeDto... children) {
        SopAddOrModReq req = new SopAddOrModReq();
        req.setSopTitle(title);
        req.setQueryType(1);
        MultiSearchContactReq select = new MultiSearchContactReq();
        select.setSelectContactType(0);
        select.setWeworkUserNums(Lists.newArrayList(me.getNum()));
        req.setGroupsendContact(select);
        SopDateGroup day = new SopDateGroup();
        day.setDate(children[0].getSendTime());
        day.setTaskList(Lists.newArrayList(children));
        req.setChildren(Lists.newArrayList(day));
        return req;
    }

    /**
     * Filters the list by title and asserts exactly one hit. A title reused from another run would
     * fail here, which is why callers append uid().
     */
    SopListRespDto listed(String title) {
        SopListReq req = new SopListReq();
        req.setTitle(title);
        List<SopListRespDto> list = service.sopList(req);
        assertEquals(1, list.size());
        return list.get(0);
    }

    @Test
    void sopMakesOneManualGroupSendPerChildAndShowsThemInItsDetailAndList() {
        WeworkContact c = contact("c");
        relate(me, c, past);
        String title = "sop" + uid();
        // One hour ahead, so both sends are still in the future when the SOP is saved. The second
        // child is one day after the first.
        Date later = new Date(System.currentTimeMillis() + 3_600_000);
        service.addOrMod(sop(title, child(later, "day one"), child(new Date(later.getTime() + 86_400_000), "day two")));

        SopListRespDto item = listed(title);
        SopAddOrModReq detail = service.sopDetail(item.getSopNum());
        // Both children come back in the first date group, since sop() put them there together.
        List<SopContentAndTimeDto> children = detail.getChildren().get(0).getTaskList();
        assertEquals(2, children.size());
        MessageGroupSop sop = sopMapper.queryByNum(item.getSopNum());
        // Fk type 10 ties a task to an SOP. The next assertion compares whole lists, so it also
        // checks that the tasks come back in the order of the children.
        List<MessageGroupSendTask> tasks = taskMapper.queryEntityByFkIdAndType(sop.getId(), 10);
        assertEquals(children.stream().map(SopContentAndTimeDto::getTaskNum).collect(Collectors.toList()),
                tasks.stream().map(MessageGroupSendTask::getNum).collect(Collectors.toList()));
        // Each SOP child becomes a task of type 0. The detail reports the same send status as the
        // stored task and task status 1 for an enabled child.
        assertEquals(0, tasks.get(0).getTaskType());
        assertEquals(children.get(0).getSendStatus(), tasks.get(0).getSendStatus());
        assertEquals(1, children.get(0).getTaskStatus());
        // Both tasks are future sends, so the list counts both as still to be sent and both in the
        // total.
        assertEquals(2, item.getProcessDto().getTobeSendTaskNum());
        assertEquals(2, item.getProcess().getAllTaskNum());
    }

    @Test
    void sopTasksAreDisabledDeletedAndReplacedTogetherButAnEndedSopStaysAsItIs() {
        relate(me, contact("c"), past);
        String title = "sop" + uid();
        Date later = new Date(System.currentTimeMillis() + 3_600_000);
        // A title of only a space is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.addOrMod(sop(" ", child(later, "x"))));
        service.addOrMod(sop(title, child(later, "one"), child(new Date(later.getTime() + 86_400_000), "two")));
        String sopNum = listed(title).getSopNum();
        MessageGroupSop sop = sopMapper.queryByNum(sopNum);

        EditSopReqDto disable = new EditSopReqDto();
        disable.setSopNum(sopNum);
        disable.setTaskStatus(0);
        // Task status 0 given for the SOP reaches every one of its tasks, as the next assertion
        // shows for both.
        service.editIsDisable(disable);
        assertEquals(Lists.newArrayList(0, 0), taskMapper.queryEntityByFkIdAndType(sop.getId(), 10).stream()
                .map(MessageGroupSendTask::getTaskStatus).collect(Collectors.toList()));

        SopAddOrModReq kept = service.sopDetail(sopNum);
        List<SopContentAndTimeDto> children = kept.getChildren().get(0).getTaskList();
        // The detail is reused as the edit request. The second child's task number goes into
        // delTaskNums and is dropped from the list, and the first child's text is changed. The
        // save must then leave one task, which keeps the first task number and holds the new text.
        String gone = children.get(1).getTaskNum();
        kept.setDelTaskNums(Lists.newArrayList(gone));
        kept.getChildren().get(0).setTaskList(Lists.newArrayList(children.get(0)));
        children.get(0).getContentList().get(0).setContent("one, again");
        service.addOrMod(kept);
        List<MessageGroupSendTask> left = taskMapper.queryEntityByFkIdAndType(sop.getId(), 10);
        assertEquals(1, left.size());
        assertEquals(children.get(0).getTaskNum(), left.get(0).getNum());
        assertTrue(left.get(0).getContent().contains("one, again"), left.get(0).getContent());

        EditSopReqDto all = new EditSopReqDto();
        all.setSopNum(sopNum);
        // Delete only sets isDeleted to 1 on the row, yet sopDetail then throws the not-found
        // BusinessException for it.
        service.delete(all);
        assertEquals(1, sopMapper.queryByNum(sopNum).getIsDeleted());
        assertEquals("sop不存在", assertThrows(BusinessException.class, () -> service.sopDetail(sopNum)).getMessage());

        String endedTitle = "sop" + uid();
        service.addOrMod(sop(endedTitle, child(later, "end")));
        MessageGroupSop ended = sopMapper.queryByNum(listed(endedTitle).getSopNum());
        // Send status 3 is written straight through the mapper to make an ended SOP. Delete must
        // refuse it with the ended message and leave its single task in place.
        ended.setSendStatus(3);
        sopMapper.updateByPrimaryKeySelective(ended);
        EditSopReqDto end = new EditSopReqDto();
        end.setSopNum(ended.getNum());
        assertEquals("任务已结束不可修改", assertThrows(BusinessException.class, () -> service.delete(end)).getMessage());
        assertEquals(1, taskMapper.queryEntityByFkIdAndType(ended.getId(), 10).size());
    }
}
