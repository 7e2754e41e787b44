/*
 * Builds fresh fixtures for the transfer service tests. Each run gets a new corp with an
 * authorized customized-app token, departments HQ and Sales (Sales under HQ), an organization node
 * tied to Sales, and a logged-in user whose role manages only that node. Helpers then add members,
 * customers, tags and departure records to the database. They mirror WeChat Work's view of the
 * same data by posting JSON to the `/stub/wework/transfer/` routes under the configured API URL.
 * `corp()` runs before each test and sets `corpId` and `bizId`, which every helper reads, so no
 * helper works before it has run.
 */
package com.syrizo.scrm.tranfer.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUser;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserCustomer;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserCustomerMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.tranfer.dto.request.AllocateContactReqDto;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * A corp whose customized app is authorized, with departments HQ (1) > Sales (2), and a logged-in user managing
 * Sales; members (in-job or departed), their customers and WeChat Work's side of them (the transfer stand-in) are
 * made by the tests.
 */
abstract class TransferTestBase {
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkDepartmentMapper departmentMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired WeworkContactTagMapper contactTagMapper;
    @Autowired DimissionWeworkUserMapper dimissionUserMapper;
    @Autowired DimissionWeworkUserCustomerMapper dimissionCustomerMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${qyapi.api.url}") String apiUrl;

    /**
     * Twelve hex characters of a random UUID, with the dashes removed. Each instance uses them as
     * a suffix in the corp id, business name, permanent code and member nums, so rows from
     * separate runs in a shared database do not share those values.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    String corpId;
    Long bizId;
    CurrentUserInfo login;

    @BeforeEach
    void corp() {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId("wwtr" + uid);
        b.setName("biz-" + uid);
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        corpId = b.getCorpId();
        // Read from the entity after the insert. Every later row in the fixture is keyed by this
        // id, which is why the business customer is inserted first.
        bizId = b.getId();
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(bizId);
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        // HQ is department 1 with parent 0 as the root, and Sales is department 2 under it. This
        // must run after `corpId` and `bizId` are set, because `department()` copies both.
        department(1, 0, "HQ");
        department(2, 1, "Sales");
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(0L);
        o.setName("Sales");
        // Ties the organization node to WeChat Work department 2 (Sales). The node's id becomes
        // the role's single managed node, so the user manages Sales and nothing else.
        o.setWeworkDepartmentId(2);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName("admin");
        u.setEnabled(1);
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        UserRoleRespDto role = new UserRoleRespDto();
        role.setManageNodeIds(Collections.singleton(o.getId()));
        login = new CurrentUserInfo();
        login.setId(u.getId());
        login.setBizId(bizId);
        login.setCorpId(corpId);
        login.setCurRole(role);
        // Stores the login in Redis under the configured key prefix, so the services under test
        // see this user and role as the current one.
        TestLogin.login(redisTemplate, prefix, login);
    }

    void department(int id, int parentId, String name) {
        WeworkDepartment d = new WeworkDepartment();
        d.setBizId(bizId);
        d.setCorpId(corpId);
        d.setDepartmentId(id);
        d.setParentId(parentId);
        d.setName(name);
        d.setIsDeleted(0);
        departmentMapper.insertSelective(d);
    }

    /** An active member of Sales, in the app's visible range. */
    WeworkUser member(String name) {
        return member(name, true);
    }

    /** An active member in the app's visible range, in Sales or in no department. */
    WeworkUser member(String name, boolean inSales) {
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        // The WeChat Work user id is the bare name, while `num` appends the uid. The dimission
        // rows and `contacts()` requests use `num`; relations, tags and the stub calls use the
        // bare id.
        w.setWeworkUserId(name);
        w.setNum(name + "-" + uid);
        w.setName(name);
        w.setStatus(1);
        w.setIsAgentAuth(1);
        w.setIsSuiteAuth(0);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        // A member made outside Sales gets no department-user row, so it lies outside the node the
        // login manages.
        if (!inSales) {
            return w;
        }
        WeworkDepartmentUser du = new WeworkDepartmentUser();
        du.setBizId(bizId);
        du.setCorpId(corpId);
        du.setWeworkUserId(name);
        du.setDepartmentId(2);
        du.setIsDeleted(0);
        departmentUserMapper.insertSelective(du);
        return w;
    }

    /** A customer the member added (remark may be null); WeChat Work doesn't know it until given. */
    String customer(WeworkUser member, String name, String remark) {
        WeworkContact c = new WeworkContact();
        c.setBizId(bizId);
        c.setCorpId(corpId);
        // Each contact id is "wm" followed by 32 random hex characters, so two customers with the
        // same name never share an id.
        c.setContactId("wm" + UUID.randomUUID().toString().replace("-", ""));
        c.setName(name);
        c.setIsDeleted(0);
        contactMapper.insertSelective(c);
        WeworkContactRelation r = new WeworkContactRelation();
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setWeworkUserId(member.getWeworkUserId());
        r.setContactId(c.getContactId());
        r.setRemark(remark);
        r.setAddTime(new Date());
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        return c.getContactId();
    }

    /** The member puts a new tag on the customer; answers its id. */
    String tag(WeworkUser member, String contactId, String name) {
        WeworkContactTag tag = new WeworkContactTag();
        tag.setCorpId(corpId);
        tag.setWeworkUserId(member.getWeworkUserId());
        tag.setContactId(contactId);
        // Tag ids are "et" plus 32 random hex characters. The tag row carries `corpId` but no
        // `bizId`.
        tag.setTagId("et" + UUID.randomUUID().toString().replace("-", ""));
        tag.setTagName(name);
        tag.setIsDeleted(0);
        contactTagMapper.insertSelective(tag);
        return tag.getTagId();
    }

    /** WeChat Work's side: the member has these customers. */
    void give(WeworkUser member, String... contactIds) throws Exception {
        // For example, member "bob" with ids wm1 and wm2 posts {"corpid": ..., "userid": "bob",
        // "external_userid": ["wm1", "wm2"]}. The varargs array is serialized as a JSON array.
        stub("customers", "userid", member.getWeworkUserId(), "external_userid", contactIds);
    }

    /** A member of Sales who left: deleted here, resigned in WeChat Work unless told otherwise, nothing waiting yet. */
    WeworkUser departed(String name, boolean resigned) throws Exception {
        // Starts from `member(name)`, so a departed member is also in Sales. The selective update
        // by primary key relies on the id filled in by that insert, and sets `isDeleted` 1 and
        // status 5.
        WeworkUser w = member(name);
        w.setIsDeleted(1);
        w.setStatus(5);
        weworkUserMapper.updateByPrimaryKeySelective(w);
        // Only when `resigned` is true does the stub hear of the resignation; otherwise the stub
        // receives no resignation for the member.
        if (resigned) {
            stub("resign", "userid", name);
        }
        DimissionWeworkUser d = new DimissionWeworkUser();
        d.setBizId(bizId);
        d.setCorpId(corpId);
        // The dimission row is keyed by the member's `num`, not its WeChat Work id, and
        // `dimission()` looks it up the same way.
        d.setWeworkUserNum(w.getNum());
        d.setWaitAllocateCustomerCount(0);
        d.setWaitAllocateRoomCount(0);
        d.setAllocatedCustomerCount(0);
        d.setAllocatedRoomCount(0);
        d.setDimissionTime(new Date());
        dimissionUserMapper.insertSelective(d);
        return w;
    }

    DimissionWeworkUser dimission(WeworkUser w) {
        return dimissionUserMapper.selectByCorpIdAndWeworkUserNum(corpId, w.getNum());
    }

    /** A customer the departed member left waiting, theirs in WeChat Work too. */
    String waitingCustomer(WeworkUser w, String name) throws Exception {
        // Posts only this one contact id to the stub for the member.
        String contactId = customer(w, name, null);
        give(w, contactId);
        DimissionWeworkUserCustomer c = new DimissionWeworkUserCustomer();
        c.setBizId(bizId);
        c.setCorpId(corpId);
        c.setWeworkUserNum(w.getNum());
        c.setWeworkContactId(contactId);
        dimissionCustomerMapper.batchInsert(Collections.singletonList(c));
        // Re-reads the dimission row and adds one to its waiting count, so two calls for the same
        // member leave it at 2.
        DimissionWeworkUser d = dimission(w);
        d.setWaitAllocateCustomerCount(d.getWaitAllocateCustomerCount() + 1);
        dimissionUserMapper.updateByPrimaryKeySelective(d);
        return contactId;
    }

    DimissionWeworkUserCustomer customerRow(String contactId) {
        DimissionWeworkUserCustomer c = new DimissionWeworkUserCustomer();
        c.setCorpId(corpId);
        c.setWeworkContactId(contactId);
        // Looks the row up by corp and contact id alone, without the member's num.
        return dimissionCustomerMapper.selectOne(c);
    }

    /** Hands the departed member's customers (all that wait when none is named) to another member. */
    AllocateContactReqDto contacts(WeworkUser from, WeworkUser to, String... contactIds) {
        AllocateContactReqDto req = new AllocateContactReqDto();
        // Select-all is true exactly when no ids are passed, and the id set is then null rather
        // than empty. For example, `contacts(a, b)` gives `isSelectAll` true with null ids, while
        // `contacts(a, b, "wm1")` gives false with {"wm1"}.
        req.setIsSelectAll(contactIds.length == 0);
        // Both the source and takeover fields carry the members' `num`.
        req.setWeworkUserId(from.getNum());
        req.setTakeoverUserId(to.getNum());
        req.setContactIds(contactIds.length == 0 ? null : new HashSet<>(Arrays.asList(contactIds)));
        return req;
    }

    /** Posts {corpid, keysAndValues...} to a route of the transfer stand-in. */
    void stub(String route, Object... keysAndValues) throws Exception {
        // The linked map keeps "corpid" first and then the pairs in the order given.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("corpid", corpId);
        // Keys and values are read two at a time, and each key is cast to String. An odd-length
        // argument list fails on `keysAndValues[i + 1]`. For example, `stub("resign", "userid",
        // "bob")` sends {"corpid": ..., "userid": "bob"}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The body is serialized to a JSON string first and posted to apiUrl +
        // "/stub/wework/transfer/" + route. The response body is read as a String and discarded.
        new RestTemplate().postForObject(apiUrl + "/stub/wework/transfer/" + route,
                new ObjectMapper().writeValueAsString(body), String.class);
    }

    static PageDto page() {
        return new PageDto();
    }
}
