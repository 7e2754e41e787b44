/*
 * Base class for SMS service tests. Before each test it inserts a new business, a partner record
 * for it, an open SMS app binding whose config sets a unit price of 5 and one signature, a
 * department with a child department, and a user in the child department. It then logs that user
 * in through Redis so service calls have a current user. Every generated identifier carries a
 * uid() suffix, so repeated runs do not collide. Subclasses read the created ids and entities from
 * the protected fields, call the external SMS service's test routes through stub(), recharge() and
 * sent(), and read task detail rows with details().
 */
package com.syrizo.scrm.sms.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskDetailMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * A business with its Baijiacloud partner account and an open SMS app (signature "Sig"), a department with a child
 * department, and a logged-in user in the child. The stand-in's balance of the partner is 0 until a test recharges it.
 */
public abstract class SmsTestSupport {
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected PartnerInfoMapper partnerInfoMapper;
    @Autowired protected AppBindingsMapper bindingsMapper;
    @Autowired protected UserMapper userMapper;
    @Autowired protected OrganizationMapper organizationMapper;
    @Autowired protected SmsTaskDetailMapper detailMapper;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    /**
     * Redis key prefix from configuration, handed to TestLogin together with the user info when
     * logging in.
     */
    @Value("${spring.redis.key.prefix}") protected String prefix;
    /**
     * Configured partner API URL; stub() derives the base of the test routes from it.
     */
    @Value("${bjy.partner.apiUrl}") protected String bjyUrl;

    /**
     * The fields below are reassigned by businessAndLogin before each test, so each test sees only
     * its own new rows.
     */
    protected Long bizId;
    protected String corpId;
    protected String partnerId;
    protected AppBindings binding;
    protected Organization dept;
    protected Organization childDept;
    protected User user;
    protected CurrentUserInfo info;

    /**
     * Delegates to the shared helper so all suites build unique ids the same way.
     */
    protected static String uid() {
        return CustomerCenterServiceImplTest.uid();
    }

    /**
     * Order matters here: the business id must exist before the partner, binding, organizations
     * and user reference it, and the child department's id must exist before the user is placed in
     * it.
     */
    @BeforeEach
    void businessAndLogin() {
        BusinessCustomer biz = new BusinessCustomer();
        biz.setCorpId("wwsms" + uid());
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        // The id generated by the insert is read back from the entity and reused as bizId for
        // every later row.
        bizId = biz.getId();
        corpId = biz.getCorpId();
        partnerId = "P" + uid();
        // partnerId is also the id that recharge() sends to the SMS service.
        partnerInfoMapper.insertSelective(PartnerInfo.builder().bizId(bizId).corpId(corpId).partnerId(partnerId)
                .partnerKey("key" + partnerId).build());
        binding = AppBindings.builder().bizId(bizId).corpId(corpId).appCode("sms").isOpen(1).isDeleted(0)
                .configJson("{\"unitPrice\":5,\"signature\":[\"Sig\"]}").build();
        bindingsMapper.insertSelective(binding);
        // The top department has pid 0, and the child department points at its id.
        dept = org(0L, "dept");
        childDept = org(dept.getId(), "child");
        user = new User();
        user.setBizId(bizId);
        user.setCorpId(corpId);
        user.setNum("u" + uid());
        user.setName("operator");
        // The user is placed in the child department, not in the top one.
        user.setNodeId(childDept.getId());
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        info = new CurrentUserInfo();
        info.setId(user.getId());
        info.setBizId(bizId);
        info.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, info);
    }

    /**
     * Inserts an undeleted organization with a unique num under the current business and returns
     * it with its generated id; bizId and corpId must already be set, so call it only after the
     * business row exists.
     */
    protected Organization org(Long pid, String name) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(pid);
        o.setNum("o" + uid());
        o.setName(name);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    /** Calls a test-only route of the SMS stand-in (/stub/bjy/sms/...) and answers its data. */
    protected JSONObject stub(String route) {
        // Strips a trailing slash and then a trailing "/bjy", so "base/bjy/" becomes "base" and
        // the test routes are built next to the API path.
        String base = StringUtils.removeEnd(StringUtils.removeEnd(bjyUrl, "/"), "/bjy");
        // Parses the response body and answers only its data object; a body without data gives
        // null.
        return JSON.parseObject(new RestTemplate().getForObject(base + "/stub/bjy/sms/" + route, String.class))
                .getJSONObject("data");
    }

    /** Adds SMS to the partner's balance on the stand-in; answers the balance. */
    protected long recharge(long total) {
        // getLongValue answers 0 when data has no total.
        return stub("recharge?partner_id=" + partnerId + "&total=" + total).getLongValue("total");
    }

    /** What the stand-in delivered to a phone: {id, content, sms_sign, status} each. */
    protected JSONArray sent(String phone) {
        return stub("sent?to=" + phone).getJSONArray("list");
    }

    protected static String phone() {
        // Eleven digits: "13" plus a random number zero-padded to nine digits, so 12345 becomes
        // 13000012345. The number is random, so two tests can rarely draw the same phone.
        return "13" + String.format("%09d", (long) (Math.random() * 1_000_000_000L));
    }

    protected static PageDto page(int num, int size) {
        PageDto p = new PageDto();
        p.setPageNum(num);
        p.setPageSize(size);
        return p;
    }

    protected List<SmsTaskDetail> details(Long taskId) {
        // Only smsTaskId is set on the probe entity, so the query matches that task's detail rows.
        return detailMapper.select(SmsTaskDetail.builder().smsTaskId(taskId).build());
    }
}
