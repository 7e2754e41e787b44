/*
 * Drives several common services through the started application against real stores. Each test
 * seeds its own rows under a random business id, so runs do not collide. login() stores a session
 * for a user of that business through TestLogin, and the refund-reason and notice tests call it
 * before the service calls. Results are checked by reading back through the same mappers, through
 * the services' own list calls, or by a direct get from the on/off-line search index.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.link.common_dto.dto.OpBaseResponse;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.dto.RefundReasonDto;
import com.syrizo.scrm.common.enums.OperateLogTypeEnum;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.NoticeService;
import com.syrizo.scrm.common.service.OnOffLineMsgService;
import com.syrizo.scrm.common.service.OperateLogCommonService;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.PersonQuickReplyCommonService;
import com.syrizo.scrm.common.service.ScrmPayService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.OrderDetailParam;
import com.syrizo.scrm.common.service.dto.req.AddNoticeReq;
import com.syrizo.scrm.common.service.dto.req.NoticeQueryReq;
import com.syrizo.scrm.common.service.dto.req.RefundReasonReq;
import com.syrizo.scrm.common.service.dto.resp.NoticeItemDto;
import com.syrizo.scrm.common.service.dto.resp.RefundOrderConfigDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.operatelog.entity.OperateLog;
import com.syrizo.scrm.dal.operatelog.mapper.OperateLogMapper;
import com.syrizo.scrm.dal.payconfig.entity.PayConfig;
import com.syrizo.scrm.dal.payconfig.mapper.PayConfigMapper;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyOrg;
import com.syrizo.scrm.dal.quickreply.mapper.PersonQuickReplyOrgMapper;
import com.syrizo.scrm.dal.system.entity.Notice;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.NoticeMapper;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The 005 common services that work on MariaDB (and the on/off-line index), each through the started program. */
@SpringBootTest(classes = Main.class)
class CommonJobsTest {
    @Autowired ScrmPayService scrmPayService;
    @Autowired PayConfigMapper payConfigMapper;
    @Autowired OperateLogCommonService operateLogService;
    @Autowired OperateLogMapper operateLogMapper;
    @Autowired PersonQuickReplyCommonService quickReplyService;
    @Autowired PersonQuickReplyOrgMapper quickReplyOrgMapper;
    @Autowired ParamEncryService paramEncryService;
    @Autowired PlaceHolderService placeHolderService;
    @Autowired RefundReasonSupport refundReasonSupport;
    @Autowired SettingMapper settingMapper;
    @Autowired NoticeService noticeService;
    @Autowired NoticeMapper noticeMapper;
    @Autowired CcCustomerNumService customerNumService;
    @Autowired OnOffLineMsgService onOffLineMsgService;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired VipWeworkAuthorizeAccountMapper accountMapper;
    @Autowired RestHighLevelClient es;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Redis key prefix passed to TestLogin along with the user info.
     */
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${scrm.vip.elasticsearch.onOffLineMsg}") String onOffIndex;

    /**
     * A random ten-digit business id for each test instance keeps rows from different runs apart.
     * The user id is derived from it; for example, 1234567890 gives 1234567897.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    final long userId = bizId + 7;

    /**
     * Builds the current user for this business, with corp id "corp" plus the business id, and
     * stores it as the logged-in session through TestLogin. It also returns the user.
     */
    CurrentUserInfo login() {
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(userId);
        info.setBizId(bizId);
        info.setCorpId("corp" + bizId);
        TestLogin.login(redisTemplate, prefix, info);
        return info;
    }

    @Test
    void payConfigAppIdOnlyWhenOpen() {
        PayConfig open = new PayConfig();
        open.setBizId(bizId);
        open.setPayType("wx");
        open.setAppId("app" + bizId);
        // This row has open set to 1; the ali row below has open 0 and shows that a closed config
        // yields no app id.
        open.setOpen(1);
        payConfigMapper.insertSelective(open);
        PayConfig closed = new PayConfig();
        closed.setBizId(bizId);
        closed.setPayType("ali");
        closed.setAppId("x");
        closed.setOpen(0);
        payConfigMapper.insertSelective(closed);
        // The app id comes back only for the open wx row; the closed type and the unknown type
        // both give null.
        assertEquals("app" + bizId, scrmPayService.getPayConfigAppIdByBizId(bizId, "wx"));
        assertNull(scrmPayService.getPayConfigAppIdByBizId(bizId, "ali"));
        assertNull(scrmPayService.getPayConfigAppIdByBizId(bizId, "none"));
    }

    @Test
    void operateLogKeepsLatestLoginAndCutsLongComments() throws Exception {
        operateLogService.saveOperateLog(userId, "m", "p", OperateLogTypeEnum.LOGIN, "first");
        // Waits over a second so the two LOGIN rows have distinct create times and one of them is
        // clearly the latest.
        Thread.sleep(1100);
        // A 451-character comment, which is expected back cut to 400 characters.
        operateLogService.saveOperateLog(userId, "m", "p", OperateLogTypeEnum.LOGIN, StringUtils.repeat('c', 451));
        operateLogService.saveOperateLog(userId, "m", "p", OperateLogTypeEnum.EDIT, "edit");
        // An EDIT row for a second user, who therefore gets no entry in the login-time result.
        operateLogService.saveOperateLog(userId + 1, "m", "p", OperateLogTypeEnum.EDIT, "not a login");
        OperateLog probe = new OperateLog();
        probe.setCreateBy(userId);
        List<OperateLog> logs = operateLogMapper.select(probe);
        // The expected answer is the latest create time among this user's rows of type 1.
        Date lastLogin = logs.stream().filter(l -> l.getType() == 1).map(OperateLog::getCreateTime).max(Date::compareTo).get();
        assertTrue(logs.stream().anyMatch(l -> l.getComment().length() == 400));

        Map<Long, Date> recent = operateLogService.queryRecentLoginTimeByUserIds(new java.util.HashSet<>(Arrays.asList(userId, userId + 1)));
        // Only userId appears, mapped to its latest login time; userId + 1 has only an edit and is
        // left out.
        assertEquals(Collections.singletonMap(userId, lastLogin), recent);
        // An empty id set gives an empty map.
        assertTrue(operateLogService.queryRecentLoginTimeByUserIds(Collections.emptySet()).isEmpty());
    }

    @Test
    void defaultQuickReplyGroupIsMadeOnce() {
        quickReplyService.initDefaultPersonQuickReply(bizId, "corp" + bizId, userId);
        // Repeated for the same business, then again with a blank corp id; neither call adds a
        // row.
        quickReplyService.initDefaultPersonQuickReply(bizId, "corp" + bizId, userId);
        quickReplyService.initDefaultPersonQuickReply(bizId, " ", userId);
        PersonQuickReplyOrg probe = new PersonQuickReplyOrg();
        probe.setBizId(bizId);
        List<PersonQuickReplyOrg> orgs = quickReplyOrgMapper.select(probe);
        // Exactly one group remains for the business, with the default name and the default flag
        // set to 1.
        assertEquals(1, orgs.size());
        assertEquals("默认分组", orgs.get(0).getGroupName());
        assertEquals(1, orgs.get(0).getIsDefault());
    }

    @Test
    void meetingParamsAreKeptUnderANumberOfTheirType() {
        MeetingParams params = new MeetingParams(bizId, "gs1", "wu1", "t1", 1, 9L);
        String encrypted = paramEncryService.encryMeetingParam(params);
        // The lookup number is the text after "&customstr=" in the encrypted string, and looking
        // it up gives back equal params.
        String num = StringUtils.substringAfter(encrypted, "&customstr=");
        assertEquals(params, paramEncryService.getMeetingParamsByNum(num));
        params.setUserName("renamed");
        // Updating under the same number changes what later lookups return.
        paramEncryService.updateMeetingParam(num, params);
        assertEquals("renamed", paramEncryService.getMeetingParamsByNum(num).getUserName());

        // Meeting type 2 with only a meeting id set is accepted by the batch path, unlike the
        // empty params rejected below.
        MeetingParams internal = new MeetingParams();
        internal.setMeetingType(2);
        internal.setMeetingId(bizId + 1);
        // For batch results the number is everything after the first "=" in the encrypted
        // parameter.
        String batchNum = StringUtils.substringAfter(
                paramEncryService.batchGenerateEncryMeetingParam(Collections.singletonList(internal)).get(0).getEncryParam(), "=");
        assertEquals(bizId + 1, paramEncryService.getMeetingParamsByNum(batchNum).getMeetingId());

        // an external meeting must name its group send; an order number is not a meeting number
        assertThrows(IllegalArgumentException.class, () -> paramEncryService.encryMeetingParam(new MeetingParams()));
        OrderDetailParam order = new OrderDetailParam();
        order.setOrderId("o" + bizId);
        assertNull(paramEncryService.getMeetingParamsByNum(paramEncryService.encryMeetingOrderDetailParam(order)));
        // Order params without an order id are rejected.
        assertThrows(IllegalArgumentException.class, () -> paramEncryService.encryMeetingOrderDetailParam(new OrderDetailParam()));
    }

    @Test
    void goodsDetailUrlOnTheManagerDomain() {
        // The returned template keeps its ${roomId}, ${productId} and ${meetingId} placeholders
        // unfilled.
        assertEquals("http://127.0.0.1:8080/shopClient/shopOrder?roomId=${roomId}&payChannel=1&productId=${productId}&meetingId=${meetingId}",
                placeHolderService.getRealScrmGoodDetailUrl());
        assertEquals("/openapi/class_goods/addGoods", placeHolderService.getAddGoodsUrl());
    }

    @Test
    void refundReasonsAreAddedRenamedAndDeleted() {
        // login() runs first so the refund-reason calls below have a current user for bizId.
        login();
        RefundReasonReq req = new RefundReasonReq();
        req.setApprovalType(1);
        req.setRefundReasons(Arrays.asList(reason(null, "太贵", null), reason(null, "不想要", null)));
        // Adds two reasons without ids, together with approval type 1.
        refundReasonSupport.addRefundReason(req);
        RefundOrderConfigDto config = refundReasonSupport.listRefundReason(new RefundReasonDto());
        assertEquals(1, config.getApprovalType());
        // The reasons list is cast to IdName<Long> so each name can be mapped to its new id for
        // the update below.
        Map<String, Long> ids = ((List<IdName<Long>>) (List) config.getReasons()).stream().collect(Collectors.toMap(IdName::getName, IdName::getId));
        assertEquals(2, ids.size());

        req.setApprovalType(null);
        // Both entries carry ids: status 1 renames 太贵 to 价格高, and status 0 deletes the other. With
        // approval type null, the listing then reports 0.
        req.setRefundReasons(Arrays.asList(reason(ids.get("太贵"), "价格高", 1), reason(ids.get("不想要"), "x", 0)));
        refundReasonSupport.addRefundReason(req);
        config = refundReasonSupport.listRefundReason(new RefundReasonDto());
        assertEquals(Collections.singletonList("价格高"), config.getReasons().stream().map(IdName::getName).collect(Collectors.toList()));
        assertEquals(0, config.getApprovalType());
        RefundReasonDto byName = new RefundReasonDto();
        byName.setName("不存在");
        // A name filter that matches nothing gives null reasons, not an empty list.
        assertNull(refundReasonSupport.listRefundReason(byName).getReasons());
        req.setRefundReasons(Collections.singletonList(reason(null, " ", null)));
        // A reason with a blank name is rejected.
        assertThrows(IllegalArgumentException.class, () -> refundReasonSupport.addRefundReason(req));
    }

    @Test
    void refundReasonsOfAnotherBusinessAreNeitherRenamedNorDeleted() {
        login();
        // Both reasons are Setting rows under another business id; they are then targeted by id
        // from this business's session.
        Setting renamed = otherBizReason("别家原因"), deleted = otherBizReason("别家原因2");
        RefundReasonReq req = new RefundReasonReq();
        req.setRefundReasons(Arrays.asList(reason(renamed.getId(), "改名", 1), reason(deleted.getId(), "x", 0)));
        refundReasonSupport.addRefundReason(req);
        // Neither the rename nor the delete touches the other business's rows.
        assertEquals("别家原因", settingMapper.selectByPrimaryKey(renamed.getId()).getParamValue());
        assertNotNull(settingMapper.selectByPrimaryKey(deleted.getId()));
    }

    /**
     * Inserts a refund-reason Setting for bizId + 1 and returns it, whose id the caller then uses.
     */
    Setting otherBizReason(String name) {
        Setting s = new Setting();
        s.setBizId(bizId + 1);
        s.setType(SettingEnum.REFUND_REASON.getId().longValue());
        s.setParamName(SettingEnum.REFUND_REASON.getName());
        s.setParamValue(name);
        settingMapper.insertSelective(s);
        return s;
    }

    @Test
    void theApprovalTypeIsListedWithoutAnyRefundReason() {
        login();
        RefundReasonReq req = new RefundReasonReq();
        req.setApprovalType(1);
        // Saves an approval type with no reason list at all.
        refundReasonSupport.addRefundReason(req);
        RefundOrderConfigDto config = refundReasonSupport.listRefundReason(new RefundReasonDto());
        // With no reasons the list is null, while the approval type is still returned.
        assertNull(config.getReasons());
        assertEquals(1, config.getApprovalType());
    }

    /**
     * Builds one reason entry. The tests send a null id to add a reason, and status 1 or 0 with an
     * existing id to rename or delete it.
     */
    RefundReasonDto reason(Long id, String name, Integer status) {
        RefundReasonDto r = new RefundReasonDto();
        r.setId(id);
        r.setName(name);
        r.setStatus(status);
        return r;
    }

    @Test
    void appointmentNoticeNamesTheCustomerAndIsDealtOnce() {
        login();
        // The mobile is 139 followed by the business id without its first two digits; for example,
        // 1234567890 gives 13934567890.
        String mobile = "139" + String.valueOf(bizId).substring(2);
        // Turns the mobile into this business's customer number, which the notice refers to.
        String customerNum = customerNumService.getCustomerNumByMobile(bizId, mobile);
        // Yesterday at 09:30: the date is cut to midnight and then 570 minutes are added (9 × 60 +
        // 30).
        Date at = DateUtils.addMinutes(DateUtils.truncate(DateUtils.addDays(new Date(), -1), java.util.Calendar.DATE), 9 * 60 + 30);
        AddNoticeReq req = new AddNoticeReq();
        req.setType(2);
        req.setReceiveUserId(userId);
        req.setNoticeTime(at);
        req.setCustomerNum(customerNum);
        noticeService.addNotice(req);

        Notice probe = new Notice();
        probe.setBizId(bizId);
        // Only one notice exists for this business, so selectOne finds the one just added.
        Notice notice = noticeMapper.selectOne(probe);
        // The expected message starts with a space, then the mobile in parentheses, the MM-dd date
        // and 上午09:30.
        assertEquals(" (" + mobile + ") 预约" + new java.text.SimpleDateFormat("MM-dd").format(at) + "上午09:30进行回访, 请及时跟进!", notice.getMessage());
        NoticeQueryReq query = new NoticeQueryReq();
        query.setDate(at);
        // The appointment list for that date holds this notice and reports the customer's mobile.
        List<NoticeItemDto> appointments = noticeService.followAppointList(query);
        assertEquals(1, appointments.size());
        assertEquals(mobile, appointments.get(0).getMobile());
        query.setUserId(userId);
        query.setPageDto(new com.syrizo.common.sqlbuilder.dto.PageDto());
        // The user's notice list has this notice first and sets the count on the passed PageDto to
        // 1.
        assertEquals(notice.getNum(), noticeService.getNoticeList(query).get(0).getNum());
        assertEquals(1, query.getPageDto().getCount());

        noticeService.dealNotice(userId, notice.getNum());
        // Dealing the notice twice leaves the have-deal flag at 1 and counts once in the
        // statistics below.
        noticeService.dealNotice(userId, notice.getNum());
        assertEquals(1, noticeMapper.selectByPrimaryKey(notice.getId()).getHaveDeal());
        query.setStartTime(DateUtils.addDays(at, -1));
        query.setEndTime(DateUtils.addDays(at, 1));
        // A window of one day on either side of the appointment counts one follow-up.
        assertEquals(1, noticeService.followAppointmentStatistics(query).get(0).getFollowCount());
        // A different user cannot deal this notice.
        assertThrows(BusinessException.class, () -> noticeService.dealNotice(userId + 1, notice.getNum()));
        req.setType(9);
        // Notice type 9 is rejected.
        assertThrows(IllegalArgumentException.class, () -> noticeService.addNotice(req));
    }

    @Test
    void onlineReportSetsTheOpenAccountAndOnOffMessagesAreIndexedByRequestId() throws Exception {
        String digitId = "d" + bizId;
        WeworkUser user = new WeworkUser();
        user.setBizId(bizId);
        user.setNum("wu" + bizId);
        // The digit id ties an on/off-line message's weworkId to this user, and the user's num
        // ties the account to the user.
        user.setWeworkDigitId(digitId);
        user.setIsDeleted(0);
        weworkUserMapper.insertSelective(user);
        VipWeworkAuthorizeAccount account = new VipWeworkAuthorizeAccount();
        account.setBizId(bizId);
        account.setNum("acc" + bizId);
        account.setWeworkUserNum(user.getNum());
        // The account starts at online 2, so a value of 1 later can only come from the message.
        account.setOnline(2);
        accountMapper.insertSelective(account);

        // A type 1 message for the known digit id sets the account's online value to 1.
        onOffLineMsgService.handleOnline("{\"weworkId\":\"" + digitId + "\",\"type\":1}");
        assertEquals(1, accountMapper.selectByPrimaryKey(account.getId()).getOnline());
        // Malformed JSON and an unknown weworkId are handled without throwing, and the account
        // keeps its value.
        onOffLineMsgService.handleOnline("not json");
        onOffLineMsgService.handleOnline("{\"weworkId\":\"unknown\",\"type\":2}");
        assertEquals(1, accountMapper.selectByPrimaryKey(account.getId()).getOnline());

        OpBaseResponse resp = new OpBaseResponse();
        resp.setRequestId("r" + bizId);
        resp.setBody("{\"weworkId\":\"" + digitId + "\",\"type\":1}");
        // Both bodies are indexed under the same request id, so the second replaces the first and
        // the stored type reads 2.
        onOffLineMsgService.insertIntoEs(resp);
        resp.setBody("{\"weworkId\":\"" + digitId + "\",\"type\":2}");
        onOffLineMsgService.insertIntoEs(resp);
        // Reads the document directly from the index by request id, using the "doc" type.
        assertEquals(2, es.get(new GetRequest(onOffIndex, "doc", "r" + bizId), RequestOptions.DEFAULT).getSourceAsMap().get("type"));
    }
}
