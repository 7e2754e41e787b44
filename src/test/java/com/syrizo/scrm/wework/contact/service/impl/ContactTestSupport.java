/*
 * Builds per-test fixtures for WeChat Work contact tests. Before each test it inserts a business,
 * its authorized customized-app token and corp row, two members and a user tied to the first
 * member, then logs that user in; after each test it clears the login. Subclass tests call the
 * helpers to insert contacts, friend relations, tags, remark mobiles and settings through the
 * mappers, or through ContactTagService. They use put, agent, remoteTags and remoteRemark to post
 * to and read from the /stub/wework/ routes at apiUrl, scoped by this test's corpId. Every helper
 * reads biz or corpId, so it works only after corpAndLogin has run.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.TagGroupDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.wework.contacttag.service.ContactTagService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * A business whose customized app is authorized (so the WeChat Work clients get a token from the stand-in server), its
 * authed corp, a logged-in user and two members: "me", the user's own member (managed), and "other" (not managed).
 */
public abstract class ContactTestSupport {
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected CorpCustomizedTokenMapper tokenMapper;
    @Autowired protected WeworkCorpMapper weworkCorpMapper;
    @Autowired protected UserMapper userMapper;
    @Autowired protected WeworkUserMapper weworkUserMapper;
    @Autowired protected WeworkContactMapper weworkContactMapper;
    @Autowired protected WeworkContactRelationMapper relationMapper;
    @Autowired protected WeworkContactTagMapper contactTagMapper;
    @Autowired protected WeworkContactMobileMapper contactMobileMapper;
    @Autowired protected SettingMapper settingMapper;
    @Autowired protected CcCustomerNumService ccCustomerNumService;
    @Autowired protected CustomerCenterStore store;
    @Autowired protected ContactTagService contactTagService;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    /**
     * These three properties supply the prefix for the login key, the suiteId of the token row
     * (also used by agent to find that row) and the base URL of the /stub/wework/ calls.
     */
    @Value("${spring.redis.key.prefix}") protected String prefix;
    @Value("${qyapi.customized.id}") protected String customizedId;
    @Value("${qyapi.api.url}") protected String apiUrl;

    /**
     * Per-test state, reassigned by corpAndLogin before every test; the helpers below take bizId
     * and corpId from biz and corpId.
     */
    protected BusinessCustomer biz;
    protected String corpId;
    protected User user;
    protected CurrentUserInfo info;
    protected WeworkUser me;
    protected WeworkUser other;

    /**
     * Generated ids and numbers in these fixtures append this suffix; for example, member("me")
     * gets a member id of "me-" followed by the suffix.
     */
    protected static String uid() {
        return CustomerCenterServiceImplTest.uid();
    }

    @BeforeEach
    void corpAndLogin() {
        // The business is inserted first: its id, read with getId() after the insert, becomes the
        // bizId of every later row, and its corpId is kept in corpId for the rest.
        biz = new BusinessCustomer();
        biz.setCorpId("wwct" + uid());
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        corpId = biz.getCorpId();
        // The token row gets customizedId as its suiteId and isAuth 1, and agent finds it again
        // through getAccessToken(corpId, customizedId); its permanent code is "permanent-"
        // followed by the biz id.
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(biz.getId());
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + biz.getId());
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        WeworkCorp corp = new WeworkCorp();
        corp.setBizId(biz.getId());
        corp.setCorpId(corpId);
        corp.setIsAuth(1);
        corp.setIsNewDkf(0);
        corp.setIsDeleted(0);
        weworkCorpMapper.insertSelective(corp);
        // Members are made before the user because the user's weworkUserId is copied from me;
        // other gets no user, so only me is bound to the login.
        me = member("me");
        other = member("other");
        user = new User();
        user.setBizId(biz.getId());
        user.setCorpId(corpId);
        user.setName("operator");
        user.setWeworkUserId(me.getWeworkUserId());
        user.setEnabled(1);
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        // The login info carries the user's id, bizId and corpId, so the user must be inserted
        // before getId() is read here; logging in is the last step.
        info = new CurrentUserInfo();
        info.setId(user.getId());
        info.setBizId(biz.getId());
        info.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, info);
    }

    @AfterEach
    void logout() {
        // Clears the login state so it does not carry over into the next test.
        LoginUtils.clear();
    }

    protected WeworkUser member(String name) {
        WeworkUser u = new WeworkUser();
        u.setBizId(biz.getId());
        u.setCorpId(corpId);
        u.setWeworkUserId(name + "-" + uid());
        // The num ("wu" plus a suffix) and the weworkUserId (name, dash, another suffix) are
        // separate values, so rows keyed on a member must use the matching one.
        u.setNum("wu" + uid());
        u.setName(name);
        u.setIsDeleted(0);
        weworkUserMapper.insertSelective(u);
        return u;
    }

    /** Marks the member active with this QR-code flag: jobs over every corp's members go through such members. */
    protected WeworkUser active(WeworkUser u, int enableQrcode) {
        // The fields are set on the object passed in and written with a selective update by
        // primary key, so u must be a member that has already been inserted.
        u.setStatus(1);
        u.setEnableQrcode(enableQrcode);
        weworkUserMapper.updateByPrimaryKeySelective(u);
        return u;
    }

    /** A customer of the business, with its customer-centre number. */
    protected WeworkContact contact(String name) {
        WeworkContact c = new WeworkContact();
        c.setBizId(biz.getId());
        c.setCorpId(corpId);
        c.setContactId("wm" + uid());
        c.setName(name);
        // The customer number is fetched from ccCustomerNumService by biz id and the new contact
        // id, with a null third argument, before the insert, so the row is stored with it.
        c.setCustomerNum(ccCustomerNumService.getCustomerNumByWeworkContactId(biz.getId(), c.getContactId(), null));
        c.setIsDeleted(0);
        weworkContactMapper.insertSelective(c);
        return c;
    }

    /** The member has the customer as a friend since addTime. */
    protected WeworkContactRelation relate(WeworkUser u, WeworkContact c, Date addTime) {
        WeworkContactRelation r = new WeworkContactRelation();
        // The relation gets its own "r" num and a fixed addWay of 1; member and contact are linked
        // by their WeChat ids, not by row ids.
        r.setNum("r" + uid());
        r.setBizId(biz.getId());
        r.setCorpId(corpId);
        r.setWeworkUserId(u.getWeworkUserId());
        r.setContactId(c.getContactId());
        r.setAddTime(addTime);
        r.setAddWay(1);
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        return r;
    }

    /** A tag group made through ContactTagService (in WeChat Work and here); answers the tag ids, in the order of the names. */
    protected List<String> tags(String group, String... names) {
        // One params object per name, carrying only the name, in the order the names are given.
        List<WeworkTagParams> list = new ArrayList<>();
        for (String name : names) {
            WeworkTagParams t = new WeworkTagParams();
            t.setName(name);
            list.add(t);
        }
        // The group is added with a null id and then found again by name among all listed groups;
        // get() throws if none matches, and if two groups share the name the first one listed
        // wins.
        contactTagService.add(new TagGroupParams(null, group, list));
        TagGroupDto made = contactTagService.list().stream().filter(g -> g.getGroupName().equals(group)).findFirst().get();
        return made.getWeworkTags().stream().map(WeworkTagDto::getId).collect(Collectors.toList());
    }

    /**
     * Stores the business's tagSync setting with the given value; each call inserts a new row and
     * does not update an existing one.
     */
    protected void tagSync(String value) {
        Setting s = new Setting();
        s.setBizId(biz.getId());
        s.setParamName("tagSync");
        s.setParamValue(value);
        settingMapper.insertSelective(s);
    }

    /** A remark mobile the member set on the customer (deleted 1: one it took back). */
    protected void remarkMobile(WeworkUser u, WeworkContact c, String mobile, int deleted) {
        WeworkContactMobile m = new WeworkContactMobile();
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setWeworkUserId(u.getWeworkUserId());
        m.setContactId(c.getContactId());
        m.setRemarkMobile(mobile);
        m.setIsDeleted(deleted);
        contactMobileMapper.insertSelective(m);
    }

    /** The live tag ids stored for what the member put on the customer. */
    protected List<String> dbTags(WeworkUser u, WeworkContact c) {
        // Reads only the local table, by corpId and the member's and contact's WeChat ids, unlike
        // remoteTags, which queries the /stub/wework/ routes.
        return contactTagMapper.queryWeworkTagIds(corpId, u.getWeworkUserId(), c.getContactId());
    }

    /**
     * Writes a live tag row straight into the table, bypassing ContactTagService and the remote
     * side, so local and remote tags can be made to differ.
     */
    protected void dbTag(WeworkUser u, WeworkContact c, String tagId) {
        WeworkContactTag t = new WeworkContactTag();
        t.setBizId(biz.getId());
        t.setCorpId(corpId);
        t.setWeworkUserId(u.getWeworkUserId());
        t.setContactId(c.getContactId());
        t.setTagId(tagId);
        t.setIsDeleted(0);
        contactTagMapper.insertSelective(t);
    }

    /** Hands the stand-in what WeChat Work holds for this corp (put_department, put_user, put_customer, put_agent). */
    protected void put(String route, String json) {
        // The corpid query parameter scopes the posted data to this test's corp, and the response
        // body is discarded; route is appended unencoded, so it must be a plain path segment.
        new RestTemplate().postForObject(apiUrl + "/stub/wework/" + route + "?corpid=" + corpId, json, String.class);
    }

    /** The customized app gets an agent id, and the stand-in lists what it may see. */
    protected void agent(String allowed) {
        // Math.random() is below 1, so the cast gives 0 to 99999 and the agent id falls between
        // 1000 and 100999.
        int agentId = 1000 + (int) (Math.random() * 100000);
        // This is the token row inserted in corpAndLogin; the agent id is saved on it before the
        // same id is posted.
        CorpCustomizedToken t = tokenMapper.getAccessToken(corpId, customizedId);
        t.setAgentId(agentId);
        tokenMapper.updateByPrimaryKeySelective(t);
        // allowed is spliced in after a comma inside the object, so it must be one or more JSON
        // name:value pairs; for example, agent id 4321 with allowed "x":1 posts
        // {"agentid":4321,"x":1}.
        put("put_agent", "{\"agentid\":" + agentId + "," + allowed + "}");
    }

    /** The tag ids WeChat Work holds for what the member put on the customer. */
    protected List<?> remoteTags(WeworkUser u, WeworkContact c) {
        // RestTemplate fills {c}, {u} and {e} in order from the trailing arguments and encodes
        // each one; the list comes back untyped, holding whatever JSON elements the route returns.
        return new RestTemplate().getForObject(apiUrl + "/stub/wework/contact_tags?corpid={c}&userid={u}&external_userid={e}",
                List.class, corpId, u.getWeworkUserId(), c.getContactId());
    }

    /** The remark WeChat Work holds for what the member set on the customer ({} when none). */
    protected JsonNode remoteRemark(WeworkUser u, WeworkContact c) {
        // Same query as remoteTags, but the body is read as a Jackson tree, so an empty object can
        // be checked with isEmpty().
        return new RestTemplate().getForObject(apiUrl + "/stub/wework/contact_remark?corpid={c}&userid={u}&external_userid={e}",
                JsonNode.class, corpId, u.getWeworkUserId(), c.getContactId());
    }
}
