/*
 * Checks how the SOP touch history is read back. Each test stores SopTaskDetail rows through
 * detail(), tied to the SOP, its "welcome" stage and the template task built before each test,
 * along with the SMS, mass message and call records they point to. It then reads them through
 * list, detail, sopCustomerDetailList and sopCustomerList and compares which rows appear, their
 * order and the joined fields. Page counts are read back from the PageDto passed in the request.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.sms.entity.SmsTask;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.sop.dto.req.SopTaskReqDto;
import com.syrizo.scrm.sop.dto.resp.SopTaskDetailRespDto;
import com.syrizo.scrm.sop.dto.resp.SopTaskRespDto;
import com.syrizo.scrm.sop.service.SopTaskDetailService;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SopTaskDetailServiceImpl: the SOP touches a customer has had (mass message, call, SMS), per customer and per SOP. */
@SpringBootTest(classes = Main.class)
class SopTaskDetailServiceImplTest extends SopStageTestSupport {
    @Autowired SopTaskDetailService detailService;
    @Autowired SopTemplateMapper templateMapper;
    @Autowired SopTemplateTimesMapper timesMapper;
    @Autowired SopTemplateTimesTaskMapper timesTaskMapper;
    @Autowired SopTaskDetailMapper detailMapper;
    @Autowired SmsTaskMapper smsTaskMapper;
    @Autowired MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired CallRecordMapper callRecordMapper;

    SopTemplateTimesTask task;
    WeworkContact friend;

    /**
     * Builds a template with one times entry (sort 1) and one task of type 3, and hangs the shared
     * SOP stage on that template so the detail queries can join template and times names. The
     * friend contact is then switched to type 1 and saved.
     */
    @BeforeEach
    void sopWithATemplate() {
        SopTemplate template = new SopTemplate();
        template.setNum("tp" + uid());
        template.setBizId(biz.getId());
        template.setTemplateName("touch");
        template.setIsDeleted(0);
        templateMapper.insertSelective(template);
        SopTemplateTimes times = new SopTemplateTimes();
        times.setNum("tt" + uid());
        times.setBizId(biz.getId());
        times.setTemplateId(template.getId());
        times.setName("day one");
        times.setSort(1);
        times.setIsDeleted(0);
        timesMapper.insertSelective(times);
        task = new SopTemplateTimesTask();
        task.setNum("tk" + uid());
        task.setBizId(biz.getId());
        task.setTemplateId(template.getId());
        task.setTemplateTimesId(times.getId());
        task.setTaskType(3);
        task.setIsDeleted(0);
        timesTaskMapper.insertSelective(task);
        sopWithStage("journey" + uid(), template.getId());
        friend = contact("friend");
        friend.setType(1);
        weworkContactMapper.updateByPrimaryKeySelective(friend);
    }

    /**
     * Inserts one touch of the shared SOP, stage and template task, with the same user in both
     * user columns. fkId and fkId2 are what the service follows to the sent or called record, and
     * runTime orders the results.
     */
    SopTaskDetail detail(Long userId, String customerNum, int type, int customerType, String customerId, Long fkId, Long fkId2, int status, Date runTime) {
        SopTaskDetail d = new SopTaskDetail();
        d.setBizId(biz.getId());
        d.setSopId(sop.getId());
        d.setSopContentId(stage.getId());
        d.setSopTaskTemplateId(task.getTemplateId());
        d.setSopTaskTemplateTimesId(task.getTemplateTimesId());
        d.setSopTaskTemplateTimesTaskId(task.getId());
        d.setUserId(userId);
        d.setUserIdExtra(userId);
        d.setCustomerNum(customerNum);
        d.setCustomerType(customerType);
        d.setCustomerId(customerId);
        d.setTaskType(type);
        d.setFkId(fkId);
        d.setFkId2(fkId2);
        d.setRunStatus(status);
        d.setRunTime(runTime);
        d.setIsDeleted(0);
        detailMapper.insertSelective(d);
        return d;
    }

    @Test
    void aCustomersTouchesAreListedWithWhatEachSentOrCalled() {
        SmsTask sms = new SmsTask();
        sms.setBizId(biz.getId());
        sms.setContent("sms body");
        sms.setSignatureId("sig");
        smsTaskMapper.insertSelective(sms);
        MessageGroupSendTask send = new MessageGroupSendTask();
        send.setBizId(biz.getId());
        send.setNum("gs" + uid());
        send.setContent("group body");
        send.setIsDeleted(0);
        groupSendTaskMapper.insertSelective(send);
        CallRecord record = new CallRecord();
        record.setBizId(biz.getId());
        // The call record is found through the detail's fkId2, so a nanoTime value gives each run
        // its own key to match.
        record.setCallTaskDetailId(System.nanoTime());
        record.setCallDuration(42);
        record.setStatus(1);
        record.setVoiceUrl("http://v/1.mp3");
        callRecordMapper.insertSelective(record);
        Date now = new Date();
        String num = friend.getCustomerNum();
        // Four touches for one customer, an hour apart: SMS, mass message, call, and a newest SMS
        // with run status 0 and no linked record. The type 2 rows carry a mobile as customer id;
        // the type 1 row carries the contact id.
        detail(user.getId(), num, 3, 2, "13900000000", sms.getId(), null, 1, DateUtils.addHours(now, -3));
        detail(user.getId(), num, 1, 3, friend.getContactId(), send.getId(), null, 2, DateUtils.addHours(now, -2));
        detail(user.getId(), num, 2, 2, "13900000000", 77L, record.getCallTaskDetailId(), 1, DateUtils.addHours(now, -1));
        detail(user.getId(), num, 3, 2, "13900000000", null, null, 0, now);

        // With no business id, list returns the customer's current SOP as its num, name and stage
        // name; a customer with no touches gives null.
        SopTaskRespDto current = detailService.list(num, null);
        assertEquals(Arrays.asList(sop.getNum(), sop.getSopName(), "welcome"), Arrays.asList(current.getSopId(), current.getSopName(), current.getStageName()));
        assertNull(detailService.list("C" + uid(), biz.getId()));

        SopTaskReqDto q = new SopTaskReqDto();
        q.setCustomerNum(num);
        q.setPageDto(new PageDto());
        // Only three of the four rows are counted, because the run-status-0 touch is left out. The
        // rest come newest first: call (type 2), mass message (type 1), then SMS (type 3).
        List<SopTaskDetailRespDto> touches = detailService.detail(q);
        assertEquals(3, q.getPageDto().getCount());
        assertEquals(Arrays.asList(2, 1, 3), touches.stream().map(SopTaskDetailRespDto::getTaskType).collect(Collectors.toList()));
        // Each row carries the record of its own type: the call's duration and recording, the mass
        // message's content, and the SMS content and signature.
        assertEquals(Arrays.asList(42, "http://v/1.mp3"), Arrays.asList(touches.get(0).getCallInfo().getCallDuration(), touches.get(0).getCallInfo().getVoiceUrl()));
        assertEquals("group body", touches.get(1).getGroupSendInfo().getContent());
        assertEquals(Arrays.asList("sms body", "sig"), Arrays.asList(touches.get(2).getSmsInfo().getContent(), touches.get(2).getSmsInfo().getSignature()));
        assertEquals("welcome", touches.get(2).getStageName());
        // The per-customer detail fills in the stage name but not the template name.
        assertNull(touches.get(2).getTemplateName());

        // sopId in the request takes the SOP's num, not its database id. Filtered by it, the same
        // three touches come back, this time with template and times names joined.
        q.setSopId(sop.getNum());
        List<SopTaskDetailRespDto> ofSop = detailService.sopCustomerDetailList(q);
        assertEquals(3, ofSop.size());
        assertEquals(Arrays.asList("touch", "day one"), Arrays.asList(ofSop.get(0).getTemplateName(), ofSop.get(0).getTemplateTimesName()));
    }

    @Test
    void theSopCustomerListShowsEachManagedCustomersLatestTouch() {
        SopTaskReqDto q = new SopTaskReqDto();
        // An empty request is rejected with BusinessException.
        assertThrows(BusinessException.class, () -> detailService.sopCustomerList(q));
        // A second user of the same business, whose customer must not appear in the operator's
        // list.
        User stranger = new User();
        stranger.setBizId(biz.getId());
        stranger.setCorpId(corpId);
        stranger.setName("stranger");
        stranger.setIsDeleted(0);
        userMapper.insertSelective(stranger);
        String mobileCustomer = ccCustomerNumService.getCustomerNumByMobile(biz.getId(), "13911112222");
        Date now = new Date();
        // The friend gets two touches, and only the later one carries a nickname. The mobile-only
        // customer gets one touch at now, as does an unrelated customer of the second user.
        detail(user.getId(), friend.getCustomerNum(), 3, 2, "13900000000", 1L, null, 1, DateUtils.addHours(now, -2));
        SopTaskDetail latest = detail(user.getId(), friend.getCustomerNum(), 1, 3, friend.getContactId(), 2L, null, 2, DateUtils.addHours(now, -1));
        latest.setName("Ann");
        detailMapper.updateByPrimaryKeySelective(latest);
        detail(user.getId(), mobileCustomer, 3, 2, "13911112222", 3L, null, 1, now);
        detail(stranger.getId(), "C" + uid(), 3, 2, "13933334444", 4L, null, 1, now);

        q.setPageDto(new PageDto());
        q.setSopName(sop.getSopName());
        List<SopTaskRespDto> rows = detailService.sopCustomerList(q);
        // There is one row per customer of the operator: the second user's customer is not
        // counted, and the customer touched most recently comes first.
        assertEquals(2, q.getPageDto().getCount());
        assertEquals(Arrays.asList(mobileCustomer, friend.getCustomerNum()), rows.stream().map(SopTaskRespDto::getCustomerNum).collect(Collectors.toList()));
        // Fields come from each customer's latest touch. The mobile customer shows its mobile, no
        // contact id and the operator's user name. The friend, last touched by mass message, shows
        // its contact id, no mobile, the nickname from that touch, the stage name and the SOP num.
        assertEquals(Arrays.asList("13911112222", null, "operator"), Arrays.asList(rows.get(0).getMobile(), rows.get(0).getContactId(), rows.get(0).getUserName()));
        SopTaskRespDto f = rows.get(1);
        assertEquals(Arrays.asList(friend.getContactId(), null, "Ann", "welcome", sop.getNum()),
                Arrays.asList(f.getContactId(), f.getMobile(), f.getNickname(), f.getStageName(), f.getSopId()));
    }
}
