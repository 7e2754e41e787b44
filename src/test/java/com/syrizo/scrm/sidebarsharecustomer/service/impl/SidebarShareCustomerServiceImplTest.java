/*
 * Integration tests for SidebarShareCustomerService on top of MemberTestSupport, which supplies
 * the members me and other, their customers, relations, tags, the follow-record store and the
 * remote reads used in the checks. allowMe grants me the share right with every field switch on,
 * so a share from me can copy remark, description, mobile, stage and tags. The tests then check
 * whose customers are offered, what a share copies and records, the refusal for a member without
 * the right or with an unknown target, and the app messages noticeSales sends, polled back through
 * messages().
 */
package com.syrizo.scrm.sidebarsharecustomer.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.service.dto.req.ShareCustomerConfigDto;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.lockcustomer.dto.NoticeSalesReq;
import com.syrizo.scrm.lockcustomer.dto.ShareCustomerReq;
import com.syrizo.scrm.lockcustomer.service.MemberTestSupport;
import com.syrizo.scrm.lockcustomer.service.ShareCustomerSupport;
import com.syrizo.scrm.sidebarsharecustomer.service.SidebarShareCustomerService;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** SidebarShareCustomerServiceImpl: a member passes what they know of a customer on to another member of it, or tells them. */
@SpringBootTest(classes = Main.class)
class SidebarShareCustomerServiceImplTest extends MemberTestSupport {
    @Autowired SidebarShareCustomerService sidebarService;
    @Autowired ShareCustomerSupport shareCustomerSupport;
    @Autowired CustomerStageMapper customerStageMapper;
    @Autowired WeworkContactStageMapper contactStageMapper;

    /** Sharing on for "me" with every switch on. */
    void allowMe() {
        // Status 1 with only me's number, so other stays without the right; each of the five
        // config switches is set to 1.
        ShareCustomerReq r = new ShareCustomerReq();
        r.setStatus(1);
        r.setWeworkUserNums(Collections.singletonList(me.getNum()));
        ShareCustomerConfigDto config = new ShareCustomerConfigDto();
        config.setShareCusRemark(1);
        config.setShareCusDesc(1);
        config.setShareCusMobile(1);
        config.setShareCusStage(1);
        config.setShareCusTag(1);
        r.setCustomerConfigDto(config);
        shareCustomerSupport.addShareCustomer(r);
    }

    @Test
    void theCustomersOtherMembersAreOffered() {
        WeworkUser gone = member("gone");
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        relate(other, c, new Date());
        // Gone's relation is marked deleted, so of the three related members only other is
        // expected below; me is not listed even though related.
        WeworkContactRelation r = relate(gone, c, new Date());
        r.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(r);
        List<WeworkUserDto> owners = sidebarService.queryContactOwnerWeworkUser(c.getContactId());
        assertEquals(Collections.singletonList(other.getNum() + "/other"),
                owners.stream().map(o -> o.getWeworkUserId() + "/" + o.getNickname()).collect(Collectors.toList()));
    }

    @Test
    void sharingCopiesRemarkStageAndTagsToTheOtherMember() {
        allowMe();
        List<String> t = tags("Level", "gold");
        WeworkContact c = contact("Han Meimei");
        WeworkContactRelation mine = relate(me, c, new Date());
        mine.setRemark("VIP Han");
        mine.setDescription("likes tea");
        relationMapper.updateByPrimaryKeySelective(mine);
        relate(other, c, new Date());
        // My side gets a tag, a remark mobile and, below, a current stage "Intent" (status 1), all
        // for the share to copy.
        dbTag(me, c, t.get(0));
        remarkMobile(me, c, "13812345678", 0);
        CustomerStage stage = new CustomerStage();
        stage.setBizId(biz.getId());
        stage.setCorpId(corpId);
        stage.setStageName("Intent");
        stage.setIsDeleted(0);
        customerStageMapper.insertSelective(stage);
        WeworkContactStage s = new WeworkContactStage();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setWeworkUserNum(me.getNum());
        s.setContactId(c.getContactId());
        s.setStageId(stage.getId());
        s.setStatus(1);
        s.setIsDeleted(0);
        contactStageMapper.insertSelective(s);

        // Shares the customer with other, who already has a relation to it.
        sidebarService.shareContact(c.getContactId(), other.getNum());

        JsonNode remark = remoteRemark(other, c);
        assertEquals("VIP Han", remark.path("remark").asText());
        assertEquals("likes tea", remark.path("description").asText());
        assertEquals("[\"13812345678\"]", remark.path("remark_mobiles").toString());
        assertEquals(t, remoteTags(other, c));
        assertEquals(stage.getId(), contactStageMapper.selectCurrentStageByParams(corpId, other.getNum(), c.getContactId()).getStageId());
        // Picks the share follow record from the store; get() throws if the share wrote none,
        // failing the test.
        FollowReq f = store.existing(biz.getId(), c.getCustomerNum()).getFollows().stream().map(o -> (FollowReq) o)
                .filter(o -> o.getFollowType() == FollowRecordType.SHARE_CUSTOMER_FOLLOW.getValue()).findFirst().get();
        assertEquals(other.getNum(), f.getWeworkUserNum());
        assertEquals("VIP Han", f.getJsonContent().getBaseInfo().getNewBasicInfo().getRemarkName());
        assertEquals("Intent", f.getJsonContent().getStageInfo().getNewStage().getStageName());
        assertEquals("gold", f.getJsonContent().getTagInfo().getNewTag().get(0).getTagName());
    }

    @Test
    void aMemberWithoutTheRightSharesNothing() {
        allowMe();
        WeworkContact c = contact("Wang Fang");
        WeworkContactRelation theirs = relate(other, c, new Date());
        theirs.setRemark("Other's remark");
        relationMapper.updateByPrimaryKeySelective(theirs);
        relate(me, c, new Date());
        // allowMe granted the right to me only, so other sharing must be refused.
        loginAs(other);
        assertThrows(BusinessException.class, () -> sidebarService.shareContact(c.getContactId(), me.getNum()));
        // The refused share leaves me's remark at WeChat empty and writes no follow record; the
        // store may have no entry for the customer at all.
        assertEquals(0, remoteRemark(me, c).size());
        assertTrue(store.existing(biz.getId(), c.getCustomerNum()) == null
                || store.existing(biz.getId(), c.getCustomerNum()).getFollows().isEmpty());
        // A target number that matches no member is rejected with a different exception.
        assertThrows(IllegalArgumentException.class, () -> sidebarService.shareContact(c.getContactId(), "none" + uid()));
    }

    @Test
    void noticeSalesTellsEachMemberNamed() {
        CorpCustomizedToken probe = new CorpCustomizedToken();
        probe.setCorpId(corpId);
        CorpCustomizedToken token = tokenMapper.selectOne(probe);
        token.setAgentId(1000002);
        // The token row needs an agent id before app messages can be sent from the corp.
        tokenMapper.updateByPrimaryKeySelective(token);
        WeworkContact c = contact("Zhao Lei");
        NoticeSalesReq req = new NoticeSalesReq();
        req.setContactId(c.getContactId());
        req.setContent("please call back");
        // One real member and one unknown number; only one message is expected, so the unknown
        // number is skipped.
        req.setToWeworkUserNums(Arrays.asList(other.getNum(), "none" + uid()));
        sidebarService.noticeSales(req);

        List<JsonNode> sent = messages(1);
        assertEquals(1, sent.size());
        assertEquals(other.getWeworkUserId(), sent.get(0).path("touser").asText());
        String text = sent.get(0).path("text").path("content").asText();
        // The text names the sender and the customer and carries the content given.
        assertTrue(text.contains("成员：me给您发送一条客户「Zhao Lei」信息通知") && text.contains("通知内容：please call back"), text);

        req.setToWeworkUserNums(Collections.singletonList("none" + uid()));
        // With no known member left to tell, the call is refused.
        assertThrows(BusinessException.class, () -> sidebarService.noticeSales(req));
        req.setToWeworkUserNums(Collections.singletonList(other.getNum()));
        req.setContactId("wm" + uid());
        // A contact id that matches no customer is refused as well.
        assertThrows(BusinessException.class, () -> sidebarService.noticeSales(req));
    }

    /** The app messages the stand-in accepted from the corp, once there are count (5 s at most). */
    List<JsonNode> messages(int count) {
        // Polls for up to 5 s, since the messages may arrive after noticeSales returns.
        long deadline = System.currentTimeMillis() + 5000;
        List<JsonNode> list = new ArrayList<>();
        while (list.size() < count && System.currentTimeMillis() < deadline) {
            // Each round replaces the list with the latest full fetch rather than appending to it.
            list.clear();
            new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", JsonNode.class, corpId).forEach(list::add);
        }
        // On timeout the list may hold fewer than count messages, which the caller's size check
        // then catches.
        return list;
    }
}
