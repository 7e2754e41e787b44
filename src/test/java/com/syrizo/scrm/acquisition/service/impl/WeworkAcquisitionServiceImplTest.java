/*
 * Integration tests for customer-acquisition links, run on the full Spring context with the
 * helpers of ContactTestSupport (members me and other, biz, corpId, apiUrl, tags and contacts).
 * Remote state is read back by fetching each link's url as JSON, and stub() calls routes under
 * apiUrl to grant quota and record customer adds. Local rows are checked through the mappers and
 * JdbcTemplate. Join tests simulate the add-friend callback by filling the ReplyContext before
 * calling the service. Click and SMS updates land asynchronously, so those tests poll against a
 * five-second deadline.
 */
package com.syrizo.scrm.acquisition.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.acquisition.dto.AcquisitionDto;
import com.syrizo.scrm.acquisition.dto.CreateLinkReq;
import com.syrizo.scrm.acquisition.dto.LinkDto;
import com.syrizo.scrm.acquisition.dto.LinkFriendDetailReq;
import com.syrizo.scrm.acquisition.dto.LinkFriendDetailResp;
import com.syrizo.scrm.acquisition.dto.LinkLevelReq;
import com.syrizo.scrm.acquisition.dto.LinkListReq;
import com.syrizo.scrm.acquisition.dto.LinkQuotaDto;
import com.syrizo.scrm.acquisition.service.WeworkAcquisitionService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisition;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionClickRecord;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionJoinRecord;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionMember;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionClickRecordMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionJoinRecordMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionLinkMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionMemberMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskDetailMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Customer-acquisition links made, edited and deleted in WeChat Work (the stand-in), shared, clicked and added
 * through, with the join records and SMS details they keep; the corp's quota is 0 until a test buys some.
 */
@SpringBootTest(classes = Main.class)
class WeworkAcquisitionServiceImplTest extends ContactTestSupport {
    @Autowired WeworkAcquisitionService service;
    @Autowired WeworkCustomerAcquisitionMapper acquisitionMapper;
    @Autowired WeworkCustomerAcquisitionLinkMapper linkMapper;
    @Autowired WeworkCustomerAcquisitionMemberMapper memberMapper;
    @Autowired WeworkCustomerAcquisitionShareRecordMapper shareMapper;
    @Autowired WeworkCustomerAcquisitionClickRecordMapper clickMapper;
    @Autowired WeworkCustomerAcquisitionJoinRecordMapper joinMapper;
    @Autowired SmsTaskDetailMapper smsDetailMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;
    /**
     * Reads the SMS detail's open_wework_acquisition_link column with plain SQL.
     */
    @Autowired JdbcTemplate jdbc;
    /**
     * Kafka address and topic from which the event published by addFriendCallback is read back.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.wework_customer_acquisition_event}") String eventTopic;

    /**
     * callback() writes into the context that ReplyContextUtil.get() returns, and the service
     * reads that same object. This method resets every field callback() sets, so a later test that
     * gets the same context does not start with the acquisition flag, state or ids of this one.
     */
    @AfterEach
    void clearCallbackContext() {
        ReplyContext ctx = ReplyContextUtil.get();
        ctx.setWeworkCustomerAcquisition(false);
        ctx.setState(null);
        ctx.setBizId(null);
        ctx.setCorpId(null);
        ctx.setWeworkUserId(null);
        ctx.setWeworkUserNum(null);
        ctx.setWeworkUserName(null);
        ctx.setContactId(null);
    }

    /**
     * Builds a create or edit request with skipVerify 1 and a fixed remark. When no tags are
     * passed, tags is an empty list rather than null, and the edit test shows that an empty list
     * clears the stored tags. createLink returns the acquisition num, not a link num.
     */
    CreateLinkReq req(String name, int linkType, List<String> members, List<String> depts, StrIdAndNameDto... tags) {
        CreateLinkReq r = new CreateLinkReq();
        r.setName(name);
        r.setLinkType(linkType);
        r.setMemberList(members);
        r.setDeptList(depts);
        r.setSkipVerify(1);
        r.setAddFriendRemark("from link");
        r.setTags(Arrays.asList(tags));
        return r;
    }

    /**
     * Finds the acquisition by num, then lists its links in ascending id order so that index 0 is
     * the same between calls. A per-member link type gives one link per member.
     */
    List<WeworkCustomerAcquisitionLink> links(String acquisitionNum) {
        WeworkCustomerAcquisition a = new WeworkCustomerAcquisition();
        a.setNum(acquisitionNum);
        WeworkCustomerAcquisitionLink q = new WeworkCustomerAcquisitionLink();
        q.setCustomerAcquisitionId(acquisitionMapper.selectOne(a).getId());
        return linkMapper.select(q).stream().sorted((x, y) -> x.getId().compareTo(y.getId())).collect(Collectors.toList());
    }

    /**
     * Returns the first link only, which is enough when the request names a single member.
     */
    WeworkCustomerAcquisitionLink link(String acquisitionNum) {
        return links(acquisitionNum).get(0);
    }

    /** The link as WeChat Work holds it (the stand-in answers it at its url). */
    static JsonNode remote(WeworkCustomerAcquisitionLink link) {
        // After deleteLink this GET answers 404, which RestTemplate raises as
        // HttpClientErrorException.NotFound.
        return new RestTemplate().getForObject(link.getLinkUrl(), JsonNode.class);
    }

    /**
     * Returns only the active member rows, as sorted wework user ids, so comparisons ignore
     * insertion order.
     */
    List<String> liveMembers(WeworkCustomerAcquisitionLink link) {
        WeworkCustomerAcquisitionMember q = new WeworkCustomerAcquisitionMember();
        q.setCustomerAcquisitionLinkId(link.getId());
        q.setIsDeleted(0);
        return memberMapper.select(q).stream().map(WeworkCustomerAcquisitionMember::getWeworkUserId).sorted().collect(Collectors.toList());
    }

    /**
     * Page 1 with 10 rows. linkAddFriendDetail writes the total back into this object's count.
     */
    static PageDto page() {
        PageDto p = new PageDto();
        p.setPageNum(1);
        p.setPageSize(10);
        return p;
    }

    /**
     * Asserts exactly one match, so callers pass names that carry a uid() suffix.
     */
    LinkDto listed(String name) {
        LinkListReq r = new LinkListReq();
        r.setName(name);
        r.setPageDto(page());
        List<LinkDto> list = service.linkList(r);
        assertEquals(1, list.size());
        return list.get(0);
    }

    /**
     * Sends a GET to a stub route for this corp. query holds already-joined key=value pairs
     * without a leading &, and its values are not URL-encoded.
     */
    void stub(String route, String query) {
        new RestTemplate().getForObject(apiUrl + "/stub/wework/customer_acquisition/" + route + "?corpid=" + corpId + "&" + query, String.class);
    }

    /** A customer adds the member through the link in WeChat Work (one quota spent). */
    void addThrough(WeworkCustomerAcquisitionLink link, WeworkUser u, WeworkContact c, int chatStatus) {
        // The chat_status sent here is what the refresh test later sees stored for that customer.
        stub("add_customer", "link_id=" + link.getLinkId() + "&userid=" + u.getWeworkUserId() + "&external_userid="
                + c.getContactId() + "&chat_status=" + chatStatus);
    }

    /** The callback context of a customer who added the member with state (CS_ share, CA_ click). */
    void callback(String state, WeworkUser u, WeworkContact c) {
        // Sets every field that clearCallbackContext() resets. bizId comes from the test's biz, so
        // joins() finds the resulting join record.
        ReplyContext ctx = ReplyContextUtil.get();
        ctx.setWeworkCustomerAcquisition(true);
        ctx.setState(state);
        ctx.setBizId(biz.getId());
        ctx.setCorpId(corpId);
        ctx.setWeworkUserId(u.getWeworkUserId());
        ctx.setWeworkUserNum(u.getNum());
        ctx.setWeworkUserName(u.getName());
        ctx.setContactId(c.getContactId());
    }

    WeworkCustomerAcquisitionShareRecord share(String url) {
        WeworkCustomerAcquisitionShareRecord q = new WeworkCustomerAcquisitionShareRecord();
        // The num is the text after CS_: a url ending in customer_channel=CS_abc gives abc.
        q.setNum(url.substring(url.indexOf("CS_") + 3));
        return shareMapper.selectOne(q);
    }

    List<WeworkCustomerAcquisitionJoinRecord> joins(WeworkContact c) {
        WeworkCustomerAcquisitionJoinRecord q = new WeworkCustomerAcquisitionJoinRecord();
        q.setBizId(biz.getId());
        q.setExternalUserid(c.getContactId());
        // Sorted by ascending id, so index 0 is that contact's earliest join.
        return joinMapper.select(q).stream().sorted((x, y) -> x.getId().compareTo(y.getId())).collect(Collectors.toList());
    }

    SmsTaskDetail smsDetail(WeworkCustomerAcquisitionShareRecord share) {
        // The detail starts with addWeworkStatus 0. The join test sees it move to 1 when the
        // customer adds the member and to 2 when they leave.
        SmsTaskDetail d = SmsTaskDetail.builder().bizId(biz.getId()).corpId(corpId).phone("13800000000")
                .customerAcquisitionShareRecordId(share.getId()).addWeworkStatus(0).build();
        smsDetailMapper.insertSelective(d);
        return d;
    }

    @Test
    void createListAndDeleteALink() {
        List<String> tagIds = tags("g" + uid(), "vip");
        String name = "link-" + uid();
        // Link type 1 with one member given by num; the service stores and sends that member's
        // wework user id instead.
        String num = service.createLink(req(name, 1, Collections.singletonList(me.getNum()), null, new StrIdAndNameDto(tagIds.get(0), "vip")));

        WeworkCustomerAcquisitionLink link = link(num);
        // Status is 1 right after a successful create.
        assertEquals(1, (int) link.getStatus());
        JsonNode remote = remote(link);
        assertEquals(link.getLinkId(), remote.path("link_id").asText());
        assertEquals(name, remote.path("link_name").asText());
        // The remote range lists user ids as a JSON array, compared by its exact text.
        assertEquals("[\"" + me.getWeworkUserId() + "\"]", remote.path("range").path("user_list").toString());
        assertTrue(remote.path("skip_verify").asBoolean());
        assertEquals(Collections.singletonList(me.getWeworkUserId()), liveMembers(link));

        // Listing by name returns the link num as the id, together with the creating operator, the
        // member's num and name, the tag and the remark.
        LinkDto dto = listed(name);
        assertEquals(link.getNum(), dto.getId());
        assertEquals(link.getLinkUrl(), dto.getLinkUrl());
        assertEquals("operator", dto.getCreateBy());
        assertEquals(Arrays.asList(me.getNum(), "me"), Arrays.asList(dto.getMemberList().get(0).getId(), dto.getMemberList().get(0).getName()));
        assertEquals("vip", dto.getTags().get(0).getName());
        assertEquals("from link", dto.getAddFriendRemark());

        // The level view groups by acquisition: the top node's id is the acquisition num, and its
        // children carry member nums.
        LinkLevelReq level = new LinkLevelReq();
        level.setQuery(name);
        List<AcquisitionDto> tree = service.linkListByLevel(level);
        assertEquals(1, tree.size());
        assertEquals(num, tree.get(0).getId());
        assertEquals(me.getNum(), tree.get(0).getChildren().get(0).getWeworkUserId());

        // Delete takes the link num. It marks both the link and its acquisition deleted locally,
        // removes the remote link, and drops the link from the level view.
        service.deleteLink(link.getNum());
        assertEquals(1, (int) linkMapper.selectByPrimaryKey(link.getId()).getIsDeleted());
        assertEquals(1, (int) acquisitionMapper.selectByPrimaryKey(link.getCustomerAcquisitionId()).getIsDeleted());
        assertThrows(HttpClientErrorException.NotFound.class, () -> remote(link));
        assertTrue(service.linkListByLevel(level).isEmpty());
    }

    @Test
    void oneLinkPerMemberOfTheMembersAndDepartments() {
        // The organization's wework department id 7 matches the department-user row below, which
        // places other in that department.
        Organization sales = new Organization();
        sales.setBizId(biz.getId());
        sales.setCorpId(corpId);
        sales.setNum("o" + uid());
        sales.setName("Sales");
        sales.setWeworkDepartmentId(7);
        sales.setIsDeleted(0);
        organizationMapper.insertSelective(sales);
        WeworkDepartmentUser du = new WeworkDepartmentUser();
        du.setBizId(biz.getId());
        du.setCorpId(corpId);
        du.setWeworkUserId(other.getWeworkUserId());
        du.setDepartmentId(7);
        du.setIsDeleted(0);
        departmentUserMapper.insertSelective(du);

        // Link type 2 names me directly and reaches other through Sales, giving one link per
        // member, two in all.
        String num = service.createLink(req("each-" + uid(), 2, Collections.singletonList(me.getNum()),
                Collections.singletonList(sales.getNum())));
        List<WeworkCustomerAcquisitionLink> links = links(num);
        assertEquals(2, links.size());
        // Each link's remote range holds exactly one user. The ranges are sorted so the comparison
        // does not depend on link order.
        List<String> ranges = links.stream().map(l -> remote(l).path("range").path("user_list").toString()).sorted().collect(Collectors.toList());
        List<String> expected = Arrays.asList("[\"" + me.getWeworkUserId() + "\"]", "[\"" + other.getWeworkUserId() + "\"]");
        // Arrays.asList supports sort because sorting only reorders elements; null means natural
        // String order.
        expected.sort(null);
        assertEquals(expected, ranges);
        for (WeworkCustomerAcquisitionLink l : links) {
            assertEquals(1, liveMembers(l).size());
        }

        // Editing a per-member link with two members is refused with the single-member message.
        CreateLinkReq edit = req("each", 2, Arrays.asList(me.getNum(), other.getNum()), null);
        edit.setId(links.get(0).getNum());
        assertEquals("一链一人时候编辑选人是单个成员", assertThrows(IllegalArgumentException.class, () -> service.editLink(edit)).getMessage());
    }

    @Test
    void editChangesTheNameRangeAndTagsHereAndInWework() {
        List<String> tagIds = tags("g" + uid(), "old");
        // Created with an old tag and skipVerify 1, so the edit below visibly changes both.
        String num = service.createLink(req("before-" + uid(), 1, Collections.singletonList(me.getNum()), null,
                new StrIdAndNameDto(tagIds.get(0), "old")));
        WeworkCustomerAcquisitionLink link = link(num);

        String name = "after-" + uid();
        // The edit swaps the member, renames the link, turns skipVerify off and passes no tags.
        CreateLinkReq edit = req(name, 1, Collections.singletonList(other.getNum()), null);
        edit.setId(link.getNum());
        edit.setSkipVerify(0);
        service.editLink(edit);

        JsonNode remote = remote(link);
        assertEquals(name, remote.path("link_name").asText());
        assertEquals("[\"" + other.getWeworkUserId() + "\"]", remote.path("range").path("user_list").toString());
        assertEquals(false, remote.path("skip_verify").asBoolean());
        // The old member's row is no longer active, and only the new member remains.
        assertEquals(Collections.singletonList(other.getWeworkUserId()), liveMembers(link));
        assertEquals(name, linkMapper.selectByPrimaryKey(link.getId()).getLinkName());
        // An empty tag list leaves tagIds as an empty string, not null, and the listing then shows
        // no tags.
        assertEquals("", acquisitionMapper.selectByPrimaryKey(link.getCustomerAcquisitionId()).getTagIds());
        LinkDto dto = listed(name);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(dto.getSkipVerify(), dto.getTags().size()));
    }

    @Test
    void createRefusals() {
        // A name made only of whitespace is refused.
        assertThrows(IllegalArgumentException.class, () -> service.createLink(req(" ", 1, Collections.singletonList(me.getNum()), null)));
        // Null members together with an empty department list are refused.
        assertEquals("成员和部门不能同时为空", assertThrows(IllegalArgumentException.class,
                () -> service.createLink(req("x", 1, null, Collections.emptyList()))).getMessage());

        CurrentUserInfo unauthorized = new CurrentUserInfo();
        unauthorized.setId(user.getId());
        unauthorized.setBizId(biz.getId());
        unauthorized.setCorpId("wwnone" + uid());
        // Logs in with a corp id made up from uid(), which has no interface access; the create
        // below runs under this login.
        TestLogin.login(redisTemplate, prefix, unauthorized);
        String name = "refused-" + uid();
        assertEquals("请检查企微接口权限", assertThrows(BusinessException.class,
                () -> service.createLink(req(name, 1, Collections.singletonList(me.getNum()), null))).getMessage());
        // The failed create leaves no acquisition with that name.
        WeworkCustomerAcquisition q = new WeworkCustomerAcquisition();
        q.setLinkName(name);
        assertEquals(0, acquisitionMapper.selectCount(q));
    }

    @Test
    void quotaIsNoneUntilBoughtAndEachCustomerSpendsOne() {
        // With no quota bought, total and balance are both 0.
        LinkQuotaDto none = service.linkQuota();
        assertEquals(Arrays.asList(0L, 0L), Arrays.asList(none.getTotal(), none.getBalance()));
        WeworkCustomerAcquisitionLink link = link(service.createLink(req("q-" + uid(), 1, Collections.singletonList(me.getNum()), null)));
        // The stub grants 5, and one add through the link spends one, so the balance is 5 - 1 = 4.
        stub("quota", "total=5");
        addThrough(link, me, contact("Ann"), 0);
        LinkQuotaDto quota = service.linkQuota();
        assertEquals(Arrays.asList(5L, 4L), Arrays.asList(quota.getTotal(), quota.getBalance()));
    }

    @Test
    void aClickRedirectsToTheLinkAndIsCounted() throws Exception {
        WeworkCustomerAcquisitionLink link = link(service.createLink(req("click-" + uid(), 1, Collections.singletonList(me.getNum()), null)));
        // Asking twice for the same link gives the same url, so the same share record is used both
        // times.
        String url = service.getShareUrl(link.getNum());
        assertEquals(url, service.getShareUrl(link.getNum()));
        WeworkCustomerAcquisitionShareRecord share = share(url);
        assertTrue(url.startsWith(link.getLinkUrl() + "?customer_channel=CS_"));
        // A share made by getShareUrl has fkType 0.
        assertEquals(0, (int) share.getFkType());
        SmsTaskDetail sms = smsDetail(share);

        // Each of the two redirects answers 302 to the link url with a CA_ state; both clicks are
        // counted below.
        for (int i = 0; i < 2; i++) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            service.redirect(response, share.getNum());
            assertEquals(302, response.getStatus());
            assertTrue(response.getRedirectedUrl().startsWith(link.getLinkUrl() + "?customer_channel=CA_"));
        }
        // Counts are written asynchronously, so the test polls up to five seconds for the link's
        // clickCount and the click rows both to reach 2.
        long end = System.currentTimeMillis() + 5000;
        WeworkCustomerAcquisitionClickRecord clicks = new WeworkCustomerAcquisitionClickRecord();
        clicks.setCustomerAcquisitionShareRecordId(share.getId());
        while ((linkMapper.selectByPrimaryKey(link.getId()).getClickCount() < 2 || clickMapper.selectCount(clicks) < 2)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2L, (long) linkMapper.selectByPrimaryKey(link.getId()).getClickCount());
        assertEquals(2, clickMapper.selectCount(clicks));
        // Uses the same deadline. ifnull reads a flag that is not yet set as 0, so the loop keeps
        // waiting.
        while (jdbc.queryForObject("select ifnull(open_wework_acquisition_link, 0) from sms_task_detail where id = ?", Integer.class, sms.getId()) == 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, (int) jdbc.queryForObject("select open_wework_acquisition_link from sms_task_detail where id = ?", Integer.class, sms.getId()));
        // An unknown share num is refused.
        assertThrows(IllegalArgumentException.class, () -> service.redirect(new MockHttpServletResponse(), "none" + uid()));
    }

    @Test
    void aCustomerJoiningAndLeavingIsRecordedWithTheSmsDetail() {
        WeworkCustomerAcquisitionLink link = link(service.createLink(req("join-" + uid(), 1, Collections.singletonList(me.getNum()), null)));
        WeworkCustomerAcquisitionShareRecord share = share(service.getShareUrl(link.getNum()));
        // Gives the share a mobile, which the join record must copy.
        share.setMobile("13912345678");
        shareMapper.updateByPrimaryKeySelective(share);
        SmsTaskDetail sms = smsDetail(share);
        WeworkContact ann = contact("Ann");
        relate(me, ann, new Date());

        // The customer arrives with the share's CS_ state.
        callback("CS_" + share.getNum(), me, ann);
        // Saving twice leaves two rows: the first is marked deleted and only the second stays
        // live, so the repeated save does not count the customer twice.
        service.saveAcquisitionJoinRecord();
        service.saveAcquisitionJoinRecord();
        List<WeworkCustomerAcquisitionJoinRecord> joins = joins(ann);
        assertEquals(2, joins.size());
        assertEquals(Arrays.asList(1, 0), Arrays.asList(joins.get(0).getIsDeleted(), joins.get(1).getIsDeleted()));
        WeworkCustomerAcquisitionJoinRecord join = joins.get(1);
        // A join through a share has the link id set and a click id of -1, since no click preceded
        // it; it takes the share id and mobile from the share and has addStatus 1.
        assertEquals(Arrays.asList(link.getLinkId(), -1L, share.getId(), "13912345678", 1),
                Arrays.asList(join.getLinkId(), join.getAcquisitionClickRecordId(), join.getAcquisitionShareRecordId(), join.getMobile(), join.getAddStatus()));
        SmsTaskDetail added = smsDetailMapper.selectByPrimaryKey(sms.getId());
        assertEquals(1, (int) added.getAddWeworkStatus());
        // The member's id is appended after a comma to the detail's user id list.
        assertTrue(added.getAddWeworkUserIds().endsWith("," + me.getWeworkUserId()));
        // The link's friend count is 1 despite the two saves.
        assertEquals(1, (int) listed(link.getLinkName()).getAddFriendCount());

        LinkFriendDetailReq detail = new LinkFriendDetailReq();
        detail.setId(link.getNum());
        // Filtering on addWeworkStatus 1 finds this join, with the join num as id, the nickname,
        // the member name, the status and the customer num. Filtering on 0 finds nothing.
        detail.setAddWeworkStatus(1);
        List<LinkFriendDetailResp> friends = service.linkAddFriendDetail(detail);
        assertEquals(1, friends.size());
        assertEquals(Arrays.asList(join.getNum(), "Ann", "me", 1, ann.getCustomerNum()), Arrays.asList(friends.get(0).getId(),
                friends.get(0).getNickname(), friends.get(0).getAcquisitionName(), friends.get(0).getAddWeworkStatus(), friends.get(0).getCustomerNum()));
        detail.setAddWeworkStatus(0);
        assertTrue(service.linkAddFriendDetail(detail).isEmpty());

        DelFollowUser left = new DelFollowUser();
        left.setToUserName(corpId);
        // The callback time is in seconds: a createTime of 1000 becomes a delTime of 1,000,000 ms.
        left.setCreateTime(System.currentTimeMillis() / 1000);
        left.setUserId(me.getWeworkUserId());
        left.setExternalUserId(ann.getContactId());
        service.updateAcquisitionJoinRecordStatus(left);
        join = joinMapper.selectByPrimaryKey(join.getId());
        // Leaving sets addStatus to 0 and stamps delTime from the callback time.
        assertEquals(0, (int) join.getAddStatus());
        assertEquals(left.getCreateTime() * 1000, join.getDelTime().getTime());
        SmsTaskDetail lost = smsDetailMapper.selectByPrimaryKey(sms.getId());
        // The SMS detail moves to status 2, and its user id list is emptied.
        assertEquals(Arrays.asList(2, ""), Arrays.asList(lost.getAddWeworkStatus(), lost.getAddWeworkUserIds()));
    }

    @Test
    void aClickedCustomerIsRecordedWithItsClickAndAnnounced() throws Exception {
        WeworkCustomerAcquisitionLink link = link(service.createLink(req("ev-" + uid(), 1, Collections.singletonList(me.getNum()), null)));
        WeworkCustomerAcquisitionShareRecord share = share(service.getShareUrl(link.getNum()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A click is made first so that the callback can point at it.
        service.redirect(response, share.getNum());
        // The state is CA_ plus the click num. The click row appears asynchronously, so the test
        // waits up to five seconds for it.
        String state = response.getRedirectedUrl().substring(response.getRedirectedUrl().indexOf("CA_"));
        WeworkCustomerAcquisitionClickRecord click = new WeworkCustomerAcquisitionClickRecord();
        click.setNum(state.substring(3));
        long end = System.currentTimeMillis() + 5000;
        while (clickMapper.selectOne(click) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        click = clickMapper.selectOne(click);
        WeworkContact bob = contact("Bob");

        // The customer arrives with the click's CA_ state, so the join stores that click's id.
        callback(state, me, bob);
        service.saveAcquisitionJoinRecord();
        assertEquals(click.getId(), joins(bob).get(0).getAcquisitionClickRecordId());

        // The callback publishes an event to Kafka. readUntil collects records up to one for this
        // contact, and the last record read is checked.
        service.addFriendCallback(ReplyContextUtil.get());
        List<org.apache.kafka.clients.consumer.ConsumerRecord<String, String>> seen =
                ExternalContactModServiceImplTest.readUntil(bootstrap, eventTopic, bob.getContactId());
        JSONObject event = JSON.parseObject(seen.get(seen.size() - 1).value());
        assertEquals(share.getNum(), event.getString("shareRecordNum"));
        // The event has eventType 1 and fkType 0, with the customer's nickname and the member num.
        assertEquals(Arrays.asList(1, 0, "Bob", me.getNum()), Arrays.asList(event.getInteger("eventType"),
                event.getInteger("fkType"), event.getString("nickName"), event.getString("weworkUserNum")));
    }

    @Test
    void refreshChatStatusReadsTheLinksCustomersFromWework() {
        WeworkCustomerAcquisitionLink link = link(service.createLink(req("chat-" + uid(), 1, Collections.singletonList(me.getNum()), null)));
        WeworkCustomerAcquisitionShareRecord share = share(service.getShareUrl(link.getNum()));
        WeworkContact ann = contact("Ann");
        WeworkContact bob = contact("Bob");
        // Both contacts join through the same share.
        for (WeworkContact c : Arrays.asList(ann, bob)) {
            callback("CS_" + share.getNum(), me, c);
            service.saveAcquisitionJoinRecord();
        }
        // The stub grants a quota of 2. The contact added first is then reported a second time,
        // with chat_status 1.
        stub("quota", "total=2");
        addThrough(link, me, ann, 0);
        addThrough(link, me, bob, 0);
        addThrough(link, me, ann, 1);

        // Refresh reads the link's customers remotely: the contact reported twice ends at 1, and
        // the other stays at 0.
        service.refreshChatStatus(biz.getId(), corpId);
        assertEquals(Arrays.asList(1, 0), Arrays.asList(joins(ann).get(0).getChatStatus(), joins(bob).get(0).getChatStatus()));
        LinkFriendDetailReq detail = new LinkFriendDetailReq();
        detail.setId(link.getNum());
        detail.setChatStatus(1);
        detail.setPageDto(page());
        // Filtering on chatStatus 1 with a page returns only that contact, and the page's count is
        // set to 1.
        Map<String, Integer> chats = service.linkAddFriendDetail(detail).stream()
                .collect(Collectors.toMap(LinkFriendDetailResp::getNickname, LinkFriendDetailResp::getChatStatus));
        assertEquals(Collections.singletonMap("Ann", 1), chats);
        assertEquals(1, (int) detail.getPageDto().getCount());
    }
}
