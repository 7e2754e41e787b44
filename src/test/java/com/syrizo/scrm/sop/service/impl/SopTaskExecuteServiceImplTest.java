/*
 * Drives the SOP job service through its cycle against the database. The first test follows one
 * template through three steps. generateTasksInAdvance records a calculation and scan logs.
 * calculateDone then turns a finished OperatorResult into final customers, task details and
 * reminds. Finally, executeTasksInAdvance creates the mass message and call task and sets each
 * detail's run status. The other tests seed rows by hand with the detail, finalCustomer and
 * calculation helpers. They check which rows are dropped, marked late, cleared or taken over when
 * details stop fitting, when an SOP is switched off, created or has its template edited, and when
 * calculations finish or stall.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopRemind;
import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopTaskScanLog;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopConditionMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopRemindMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopStageCalculateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskScanLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * SopTaskExecuteServiceImpl: the SOP jobs. Due template tasks are calculated into per-customer task details, the
 * details are created as mass messages and call tasks, and the SOP's state follows its switch, its members and its
 * template.
 */
@SpringBootTest(classes = Main.class)
class SopTaskExecuteServiceImplTest extends ContactTestSupport {
    @Autowired SopTaskExecuteService executeService;
    @Autowired OperatorResultService operatorResultService;
    @Autowired SopMapper sopMapper;
    @Autowired SopContentMapper contentMapper;
    @Autowired SopConditionMapper conditionMapper;
    @Autowired SopUserMapper sopUserMapper;
    @Autowired SopTemplateMapper templateMapper;
    @Autowired SopTemplateTimesMapper timesMapper;
    @Autowired SopTemplateTimesTaskMapper timesTaskMapper;
    @Autowired SopStageCalculateMapper calculateMapper;
    @Autowired SopTaskScanLogMapper scanLogMapper;
    @Autowired SopFinalCustomerMapper finalCustomerMapper;
    @Autowired SopTaskDetailMapper detailMapper;
    @Autowired SopRemindMapper remindMapper;
    @Autowired MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired SopCalTaskMapper calTaskMapper;

    static final String GROUP_SEND = "{\"fkType\":0,\"contentList\":[{\"msgType\":\"text\",\"content\":\"hi\"}]}";
    static final String CALL = "{\"taskName\":\"ring\"}";

    /**
     * Each test runs with the business status set to 1 and the operator given a num, and active is
     * called with 0 for both members.
     */
    @BeforeEach
    void normalBizAndNumberedOperator() {
        biz.setStatus(1);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        user.setNum("u" + uid());
        userMapper.updateByPrimaryKeySelective(user);
        active(me, 0);
        active(other, 0);
    }

    /**
     * Builds "139" followed by eight zero-padded random digits; for example, 42 gives 13900000042.
     * Each call is therefore most likely a customer not seen before.
     */
    static String mobile() {
        return String.format("139%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    /** An enabled SOP of the operator, last edited on the given day, with the operator as its member. */
    Sop sop(int type, Date updated) {
        Sop s = new Sop();
        s.setNum("sp" + uid());
        s.setBizId(biz.getId());
        s.setSopName("sop");
        s.setSopType(type);
        s.setIsEnable(1);
        s.setCreateBy(user.getId());
        s.setCreateTime(updated);
        // The given day sets both create and update time, and the tests pass earlier days to order
        // SOPs by how recently each was edited.
        s.setUpdateTime(updated);
        sopMapper.insertSelective(s);
        // The operator joins as a member; result() also names the operator as each customer's
        // follower.
        SopUser su = new SopUser();
        su.setBizId(biz.getId());
        su.setSopId(s.getId());
        su.setUserId(user.getId());
        su.setIsDeleted(0);
        sopUserMapper.insertSelective(su);
        return s;
    }

    /** A daily stage, touching through the template when one is given, else reminding at 09:30; entered by a tag. */
    SopContent stage(Sop sop, long seq, SopTemplate template) {
        SopContent c = new SopContent();
        c.setBizId(biz.getId());
        c.setSopId(sop.getId());
        c.setStageName("stage" + seq);
        c.setStageSeq(seq);
        // A missing template is stored as 0, not null.
        c.setSopTmpId(template == null ? 0L : template.getId());
        c.setFrequencyType(0);
        c.setRemindGap(1L);
        c.setRemindContent("call them");
        c.setRemindTime("09:30:00");
        c.setIsDeleted(0);
        contentMapper.insertSelective(c);
        // Every stage gets one customerTag condition whose tag id is unique to this run.
        SopCondition cond = new SopCondition();
        cond.setBizId(biz.getId());
        cond.setSopId(sop.getId());
        cond.setSopContentId(c.getId());
        cond.setConditionOp(1);
        cond.setConditionType("customerTag");
        cond.setConditionContent("{\"param\":[{\"tagId\":\"t" + uid() + "\",\"groupId\":\"g1\",\"name\":\"vip\"}]}");
        cond.setIsDeleted(0);
        conditionMapper.insertSelective(cond);
        return c;
    }

    SopTemplate template() {
        SopTemplate t = new SopTemplate();
        t.setNum("tp" + uid());
        t.setBizId(biz.getId());
        t.setTemplateName("touch" + uid());
        t.setIsEnabled(1);
        t.setIsDeleted(0);
        templateMapper.insertSelective(t);
        return t;
    }

    /**
     * The first test expects details of tasks in a sort-1 entry to carry tmpStep 1.
     */
    SopTemplateTimes times(SopTemplate t, int sort) {
        SopTemplateTimes times = new SopTemplateTimes();
        times.setNum("tt" + uid());
        times.setBizId(biz.getId());
        times.setTemplateId(t.getId());
        times.setName("times" + sort);
        times.setSort(sort);
        times.setIsDeleted(0);
        timesMapper.insertSelective(times);
        return times;
    }

    SopTemplateTimesTask task(SopTemplateTimes times, int type, String content, Date at) throws Exception {
        SopTemplateTimesTask t = new SopTemplateTimesTask();
        t.setNum("tk" + uid());
        t.setBizId(biz.getId());
        t.setTemplateId(times.getTemplateId());
        t.setTemplateTimesId(times.getId());
        t.setTaskType(type);
        t.setContent(content);
        // Keeps only the time of day of at: formatting and then parsing with HH:mm:ss drops the
        // date. For example, 14:35:07 on any day becomes 14:35:07 on the epoch day. The update
        // time has its milliseconds zeroed.
        t.setTaskTime(new SimpleDateFormat("HH:mm:ss").parse(new SimpleDateFormat("HH:mm:ss").format(at)));
        t.setCreateTime(new Date());
        t.setUpdateTime(DateUtils.setMilliseconds(new Date(), 0));
        t.setIsDeleted(0);
        timesTaskMapper.insertSelective(t);
        return t;
    }

    /**
     * Reads the SOP's non-deleted rows; the next two helpers read details and final customers the
     * same way.
     */
    List<SopStageCalculate> calculations(Sop sop) {
        SopStageCalculate q = new SopStageCalculate();
        q.setSopId(sop.getId());
        q.setIsDeleted(0);
        return calculateMapper.select(q);
    }

    List<SopTaskDetail> details(Sop sop) {
        SopTaskDetail q = new SopTaskDetail();
        q.setSopId(sop.getId());
        q.setIsDeleted(0);
        return detailMapper.select(q);
    }

    List<SopFinalCustomer> finalCustomers(Sop sop) {
        SopFinalCustomer q = new SopFinalCustomer();
        q.setSopId(sop.getId());
        q.setIsDeleted(0);
        return finalCustomerMapper.select(q);
    }

    /** A finished calculation result: the customers, each followed by the operator. */
    String result(String... customerNums) {
        OperatorResult r = new OperatorResult();
        r.setRequestId("rq" + uid());
        r.setBizId(biz.getId());
        r.setCustomerType(7);
        r.setMemberType(5);
        r.setStatus(2);
        List<OperatorResultItemDto> list = new ArrayList<>();
        for (String num : customerNums) {
            OperatorResultItemDto item = new OperatorResultItemDto();
            item.setCustomerId(num);
            item.setMemberId(String.valueOf(user.getId()));
            list.add(item);
        }
        r.setList(list);
        r.setCreateTime(new Date());
        r.setUpdateTime(new Date());
        // Saved with fixed type and status codes; calculateDone finds this result by the request
        // id returned here.
        operatorResultService.saveResult(r);
        return r.getRequestId();
    }

    @Test
    void aDueTemplateTaskIsCalculatedIntoDetailsAndCreatedAsTasks() throws Exception {
        // Two customers: the friend, a wework contact also linked to a mobile, and a customer
        // known only by mobile.
        WeworkContact friend = contact("friend");
        String friendMobile = mobile();
        store.linkMobile(biz.getId(), friendMobile, friend.getCustomerNum());
        String crmMobile = mobile();
        String crm = ccCustomerNumService.getCustomerNumByMobile(biz.getId(), crmMobile);
        // Both template tasks, a mass message (type 1) and a call (type 2), are set to five
        // minutes from now in the times entry sorted 1.
        Date due = new Date(System.currentTimeMillis() + 5 * 60_000);
        SopTemplate template = template();
        SopTemplateTimes first = times(template, 1);
        SopTemplateTimesTask send = task(first, 1, GROUP_SEND, due);
        SopTemplateTimesTask call = task(first, 2, CALL, due);
        Sop sop = sop(0, DateUtils.addDays(new Date(), -1));
        SopContent stage = stage(sop, 0, template);
        // LoginUtils is cleared before the job calls.
        LoginUtils.clear();

        // Run twice, the job still leaves a single calculation, which is waiting (status 0), is
        // its own main request, and has a snapshot listing both task ids. The two runs leave two
        // scan logs.
        executeService.generateTasksInAdvance(sop.getId());
        executeService.generateTasksInAdvance(sop.getId());
        List<SopStageCalculate> calcs = calculations(sop);
        assertEquals(1, calcs.size());
        SopStageCalculate calc = calcs.get(0);
        assertEquals(0, calc.getStatus());
        assertEquals(calc.getResultRequestId(), calc.getMainResultRequestId());
        assertTrue(calc.getSnapshotContent().contains(String.valueOf(send.getId())) && calc.getSnapshotContent().contains(String.valueOf(call.getId())));
        SopTaskScanLog logs = new SopTaskScanLog();
        logs.setSopId(sop.getId());
        assertEquals(2, scanLogMapper.select(logs).size());

        // Points the calculation at a saved result naming both customers, so that calculateDone
        // with that request id finishes it.
        String requestId = result(friend.getCustomerNum(), crm);
        calc.setResultRequestId(requestId);
        calc.setMainResultRequestId(requestId);
        calculateMapper.updateByPrimaryKeySelective(calc);
        executeService.calculateDone(requestId);
        // Once finished, the calculation has status 2 and both customers are placed. The mass
        // message goes only to the friend's contact id, as customer type 3 with tmpStep 1 and run
        // status 0. Each customer gets a call detail keyed by its mobile, giving three details and
        // three reminds in all.
        assertEquals(2, calculateMapper.selectByPrimaryKey(calc.getId()).getStatus());
        assertEquals(2, finalCustomers(sop).size());
        List<SopTaskDetail> details = details(sop);
        assertEquals(3, details.size());
        SopTaskDetail toFriend = details.stream().filter(d -> d.getTaskType() == 1).findFirst().get();
        assertEquals(Arrays.asList(friend.getContactId(), 3, friend.getCustomerNum(), stage.getId(), 1L, 0),
                Arrays.asList(toFriend.getCustomerId(), toFriend.getCustomerType(), toFriend.getCustomerNum(),
                        toFriend.getSopContentId(), toFriend.getTmpStep(), toFriend.getRunStatus()));
        assertEquals(new HashSet<>(Arrays.asList(crmMobile, friendMobile)),
                details.stream().filter(d -> d.getTaskType() == 2).map(SopTaskDetail::getCustomerId).collect(Collectors.toSet()));
        SopRemind reminds = new SopRemind();
        reminds.setSopId(sop.getId());
        assertEquals(3, remindMapper.select(reminds).size());

        // Executing creates the records. Every detail reaches run status 4 with a foreign key, the
        // mass message row exists, and both call details point at one shared call task. Only the
        // friend's final customer moves to step 1.
        executeService.executeTasksInAdvance(sop.getId());
        details = details(sop);
        assertTrue(details.stream().allMatch(d -> d.getRunStatus() == 4 && d.getFkId() != null), details.toString());
        Long groupSendId = details.stream().filter(d -> d.getTaskType() == 1).findFirst().get().getFkId();
        assertNotNull(groupSendTaskMapper.selectByPrimaryKey(groupSendId));
        assertEquals(1, details.stream().filter(d -> d.getTaskType() == 2).map(SopTaskDetail::getFkId).distinct().count());
        List<SopFinalCustomer> steps = finalCustomers(sop);
        assertEquals(1L, steps.stream().filter(f -> f.getCustomerId().equals(friend.getCustomerNum())).findFirst().get().getTmpStep());
        assertEquals(0L, steps.stream().filter(f -> f.getCustomerId().equals(crm)).findFirst().get().getTmpStep());
    }
    /**
     * Inserts a detail for a random customer, copying type and content from the template task. The
     * step, run time and user are what the second test varies.
     */
    SopTaskDetail detail(Sop sop, SopContent stage, SopTemplateTimesTask task, Long userId, long step, Date runTime, int status) {
        SopTaskDetail d = new SopTaskDetail();
        d.setBizId(biz.getId());
        d.setSopId(sop.getId());
        d.setSopContentId(stage.getId());
        d.setSopTaskTemplateId(task.getTemplateId());
        d.setSopTaskTemplateTimesId(task.getTemplateTimesId());
        d.setSopTaskTemplateTimesTaskId(task.getId());
        d.setUserId(userId);
        d.setUserIdExtra(userId);
        d.setCustomerType(3);
        d.setCustomerId("wm" + uid());
        d.setCustomerNum("C" + uid());
        d.setTaskType(task.getTaskType());
        d.setTaskContent(task.getContent());
        d.setTmpStep(step);
        d.setIsVip(0);
        d.setRunTime(runTime);
        d.setRunStatus(status);
        d.setIsDeleted(0);
        detailMapper.insertSelective(d);
        return d;
    }

    /**
     * A final customer placed in the stage at step 0 under the operator.
     */
    SopFinalCustomer finalCustomer(Sop sop, SopContent stage, String customerNum) {
        SopFinalCustomer f = new SopFinalCustomer();
        f.setBizId(biz.getId());
        f.setSopId(sop.getId());
        f.setSopContentId(stage.getId());
        f.setUserId(user.getId());
        f.setCustomerId(customerNum);
        f.setTmpStep(0L);
        f.setIsDeleted(0);
        finalCustomerMapper.insertSelective(f);
        return f;
    }

    /**
     * requestId is this calculation's own result, and mainRequestId names the calculation it
     * finishes together with. In these tests, statuses 0 and 1 are unfinished and 2 is done.
     * createTime lets a calculation look stalled.
     */
    SopStageCalculate calculation(Sop sop, SopContent stage, String requestId, String mainRequestId, int status, Date created) {
        SopStageCalculate c = new SopStageCalculate();
        c.setBizId(biz.getId());
        c.setSopId(sop.getId());
        c.setSopContentId(stage.getId());
        c.setStageSeq(stage.getStageSeq());
        c.setResultRequestId(requestId);
        c.setMainResultRequestId(mainRequestId);
        c.setStatus(status);
        c.setSnapshotContent("null");
        c.setIsStaticSopFirstCalculate(0);
        c.setCreateTime(created);
        c.setIsDeleted(0);
        calculateMapper.insertSelective(c);
        return c;
    }

    /**
     * Returns the sorted customer nums placed in one stage, so comparisons don't depend on row
     * order.
     */
    List<String> customersOf(Sop sop, SopContent stage) {
        return finalCustomers(sop).stream().filter(f -> f.getSopContentId().equals(stage.getId()))
                .map(SopFinalCustomer::getCustomerId).sorted().collect(Collectors.toList());
    }

    @Test
    void detailsThatNoLongerFitAreDroppedOrMarkedLateInsteadOfRunning() throws Exception {
        // A second user that shares the other member's wework user id and is enabled; it joins two
        // SOPs below.
        User second = new User();
        second.setBizId(biz.getId());
        second.setCorpId(corpId);
        second.setNum("u" + uid());
        second.setName("second");
        second.setWeworkUserId(other.getWeworkUserId());
        second.setEnabled(1);
        second.setIsDeleted(0);
        userMapper.insertSelective(second);
        Date soon = new Date(System.currentTimeMillis() + 5 * 60_000);
        SopTemplate template = template();
        SopTemplateTimes first = times(template, 1);
        // The template keeps one live mass-message task in the times entry sorted 1; the call task
        // in the entry sorted 2 is soft-deleted.
        SopTemplateTimesTask send = task(first, 1, GROUP_SEND, soon);
        SopTemplateTimesTask gone = task(times(template, 2), 2, CALL, soon);
        gone.setIsDeleted(1);
        timesTaskMapper.updateByPrimaryKeySelective(gone);
        // The tested SOP, edited two days ago, has both the operator and the second user as
        // members. The newer SOP, edited yesterday, keeps only the second user once the operator's
        // membership there is deleted.
        Sop sop = sop(0, DateUtils.addDays(new Date(), -2));
        SopUser su = new SopUser();
        su.setBizId(biz.getId());
        su.setSopId(sop.getId());
        su.setUserId(second.getId());
        su.setIsDeleted(0);
        sopUserMapper.insertSelective(su);
        Sop newer = sop(0, DateUtils.addDays(new Date(), -1));
        SopUser operatorInNewer = new SopUser();
        operatorInNewer.setSopId(newer.getId());
        operatorInNewer = sopUserMapper.selectOne(operatorInNewer);
        operatorInNewer.setIsDeleted(1);
        sopUserMapper.updateByPrimaryKeySelective(operatorInNewer);
        // Clearing the id makes the insert a new membership row for the newer SOP instead of an
        // update of the first one.
        su.setId(null);
        su.setSopId(newer.getId());
        sopUserMapper.insertSelective(su);
        Sop disabled = sop(0, DateUtils.addDays(new Date(), -2));
        disabled.setIsEnable(0);
        sopMapper.updateByPrimaryKeySelective(disabled);
        SopContent stage = stage(sop, 0, template);

        // Five waiting details, each no longer fitting in its own way. The first belongs to a
        // deleted template task, and the second has step 2 on a sort-1 times entry. The third has
        // a run time a minute past, and the fourth a user who is also in the more recently edited
        // SOP. The fifth belongs to a disabled SOP.
        SopTaskDetail ofGoneTask = detail(sop, stage, gone, user.getId(), 2, soon, 0);
        SopTaskDetail reordered = detail(sop, stage, send, user.getId(), 2, soon, 0);
        SopTaskDetail late = detail(sop, stage, send, user.getId(), 1, DateUtils.addMinutes(new Date(), -1), 0);
        SopTaskDetail ofMovedMember = detail(sop, stage, send, second.getId(), 1, soon, 0);
        SopTaskDetail ofDisabledSop = detail(disabled, stage(disabled, 0, template), send, user.getId(), 1, soon, 0);
        LoginUtils.clear();
        // The four details are soft-deleted, while the late one stays, with run status 5 instead
        // of being run.
        executeService.executeTasksInAdvance(sop.getId());
        executeService.executeTasksInAdvance(disabled.getId());

        for (SopTaskDetail d : Arrays.asList(ofGoneTask, reordered, ofMovedMember, ofDisabledSop)) {
            assertEquals(1, detailMapper.selectByPrimaryKey(d.getId()).getIsDeleted());
        }
        SopTaskDetail lateNow = detailMapper.selectByPrimaryKey(late.getId());
        assertEquals(Arrays.asList(0, 5), Arrays.asList(lateNow.getIsDeleted(), lateNow.getRunStatus()));
    }

    @Test
    void switchingOffClearsTheSopAndANewSopOrTemplateEditTakesOverItsWork() throws Exception {
        SopTemplate template = template();
        SopTemplateTimesTask send = task(times(template, 1), 1, GROUP_SEND, new Date());
        Sop old = sop(0, DateUtils.addDays(new Date(), -1));
        SopContent oldStage = stage(old, 0, template);
        // The old SOP gets a waiting (status 0) and a created (status 4) detail, a final customer,
        // an unfinished (0) and a finished (2) calculation, an unsent remind and a scan log.
        SopTaskDetail waiting = detail(old, oldStage, send, user.getId(), 1, new Date(), 0);
        SopTaskDetail created = detail(old, oldStage, send, user.getId(), 1, new Date(), 4);
        SopFinalCustomer fc = finalCustomer(old, oldStage, "C" + uid());
        SopStageCalculate inCalculation = calculation(old, oldStage, "r" + uid(), "m", 0, new Date());
        SopStageCalculate used = calculation(old, oldStage, "r" + uid(), "m", 2, new Date());
        SopRemind remind = new SopRemind();
        remind.setNum("rm" + uid());
        remind.setBizId(biz.getId());
        remind.setMainNum("m" + uid());
        remind.setUserId(user.getId());
        remind.setCustomerId(fc.getCustomerId());
        remind.setSopId(old.getId());
        remind.setSopContentId(0L);
        remind.setSopTemplateId(0L);
        remind.setSendStatus(0);
        remind.setIsDeleted(0);
        remindMapper.insertSelective(remind);
        SopTaskScanLog log = new SopTaskScanLog();
        log.setBizId(biz.getId());
        log.setSopId(old.getId());
        log.setSopContentId(oldStage.getId());
        scanLogMapper.insertSelective(log);

        // Switching off soft-deletes the waiting detail, the final customer, the unfinished
        // calculation and the remind. It keeps the created detail and the finished calculation,
        // and afterwards no row matches the scan log.
        executeService.clearWhenSopDisabled(old.getId());
        assertEquals(1, detailMapper.selectByPrimaryKey(waiting.getId()).getIsDeleted());
        assertEquals(0, detailMapper.selectByPrimaryKey(created.getId()).getIsDeleted());
        assertEquals(1, finalCustomerMapper.selectByPrimaryKey(fc.getId()).getIsDeleted());
        assertEquals(1, calculateMapper.selectByPrimaryKey(inCalculation.getId()).getIsDeleted());
        assertEquals(0, calculateMapper.selectByPrimaryKey(used.getId()).getIsDeleted());
        assertEquals(1, remindMapper.selectByPrimaryKey(remind.getId()).getIsDeleted());
        assertEquals(0, scanLogMapper.select(log).size());

        // New waiting work on the old SOP, then a new SOP of type 1 without a template, whose
        // members include the operator.
        SopTaskDetail waitingAgain = detail(old, oldStage, send, user.getId(), 1, new Date(), 0);
        SopFinalCustomer fcAgain = finalCustomer(old, oldStage, "C" + uid());
        Sop fresh = sop(1, new Date());
        SopContent freshStage = stage(fresh, 0, null);
        SopUser member = new SopUser();
        member.setSopId(fresh.getId());
        // Creating the new SOP soft-deletes the old SOP's waiting detail and final customer. It
        // also queues a first calculation for its stage, flagged 1 and at status 0.
        executeService.doBusinessWhenSopCreated(fresh, sopUserMapper.select(member), freshStage);
        assertEquals(1, detailMapper.selectByPrimaryKey(waitingAgain.getId()).getIsDeleted());
        assertEquals(1, finalCustomerMapper.selectByPrimaryKey(fcAgain.getId()).getIsDeleted());
        List<SopStageCalculate> first = calculations(fresh);
        assertEquals(Arrays.asList(1, 0, freshStage.getId()), Arrays.asList(first.get(0).getIsStaticSopFirstCalculate(),
                first.get(0).getStatus(), first.get(0).getSopContentId()));

        // An SOP using the template, with an unfinished calculation and a waiting detail; editing
        // the template soft-deletes both.
        Sop edited = sop(0, new Date());
        SopContent editedStage = stage(edited, 0, template);
        SopStageCalculate stale = calculation(edited, editedStage, "r" + uid(), "m", 0, new Date());
        SopTaskDetail staleDetail = detail(edited, editedStage, send, user.getId(), 1, new Date(), 0);
        executeService.doBusinessWhenSopTemplateEdit(template.getId());
        assertEquals(1, calculateMapper.selectByPrimaryKey(stale.getId()).getIsDeleted());
        assertEquals(1, detailMapper.selectByPrimaryKey(staleDetail.getId()).getIsDeleted());
    }

    @Test
    void finishedCalculationsPlaceEachCustomerInItsHighestStageAndRemind() {
        Sop sop = sop(0, DateUtils.addDays(new Date(), -1));
        // Two stages without a template, seq 0 and 1. Customer a is in the low stage's result
        // only, while b is in both. The high stage's calculation names the low one's request as
        // its main.
        SopContent low = stage(sop, 0, null);
        SopContent high = stage(sop, 1, null);
        String a = "CA" + uid();
        String b = "CB" + uid();
        String lowRequest = result(a, b);
        String highRequest = result(b);
        SopStageCalculate main = calculation(sop, low, lowRequest, lowRequest, 0, new Date());
        SopStageCalculate sub = calculation(sop, high, highRequest, lowRequest, 0, new Date());

        // Finishing only the sub calculation moves it to status 1 and leaves the main at 0;
        // finishing the main then completes both.
        executeService.calculateDone(highRequest);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(calculateMapper.selectByPrimaryKey(main.getId()).getStatus(),
                calculateMapper.selectByPrimaryKey(sub.getId()).getStatus()));
        executeService.calculateDone(lowRequest);
        assertEquals(Arrays.asList(2, 2), Arrays.asList(calculateMapper.selectByPrimaryKey(main.getId()).getStatus(),
                calculateMapper.selectByPrimaryKey(sub.getId()).getStatus()));
        // b lands only in the higher stage and a in the lower. One remind goes to a, with the
        // stage's text at 09:30 today.
        assertEquals(Arrays.asList(a), customersOf(sop, low));
        assertEquals(Arrays.asList(b), customersOf(sop, high));
        SopRemind q = new SopRemind();
        q.setSopId(sop.getId());
        List<SopRemind> reminds = remindMapper.select(q);
        assertEquals(1, reminds.size());
        assertEquals(Arrays.asList(a, "call them", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:30:00"),
                Arrays.asList(reminds.get(0).getCustomerId(), reminds.get(0).getRemindContent(),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(reminds.get(0).getRemindTime())));

        // For a switched-off SOP the calculation still finishes, but no customer is placed.
        Sop off = sop(0, DateUtils.addDays(new Date(), -1));
        off.setIsEnable(0);
        sopMapper.updateByPrimaryKeySelective(off);
        String offRequest = result(a);
        SopStageCalculate offCalc = calculation(off, stage(off, 0, null), offRequest, offRequest, 0, new Date());
        executeService.calculateDone(offRequest);
        assertEquals(2, calculateMapper.selectByPrimaryKey(offCalc.getId()).getStatus());
        assertTrue(finalCustomers(off).isEmpty());

        // A calculation still waiting ten minutes after creation, whose SopCalTask for the same
        // request has status 2. The error-recovery job finishes it and places a.
        Sop stuck = sop(0, DateUtils.addDays(new Date(), -1));
        SopContent stuckStage = stage(stuck, 0, null);
        String stuckRequest = result(a);
        SopStageCalculate stuckCalc = calculation(stuck, stuckStage, stuckRequest, stuckRequest, 0, DateUtils.addMinutes(new Date(), -10));
        SopCalTask task = new SopCalTask();
        task.setBizId(biz.getId());
        task.setSopContentId(stuckStage.getId());
        task.setTaskStatus(2);
        task.setResultRequestId(stuckRequest);
        task.setIsDeleted(false);
        calTaskMapper.insertSelective(task);
        executeService.continueExecuteWhenOccurError();
        assertEquals(2, calculateMapper.selectByPrimaryKey(stuckCalc.getId()).getStatus());
        assertEquals(Arrays.asList(a), customersOf(stuck, stuckStage));
    }
}
