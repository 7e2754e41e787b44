/*
 * Exercises ScrmRemindService against a merchant built by RemindTestBase. Each test gets its own
 * random corp id, so tests can share one database and one message endpoint without seeing each
 * other's rows. A test seeds rows through the mappers, calls the service, then checks either the
 * rows it wrote or the app messages read back for this corpId. The message and leads tests first
 * authorize the corp's customized app with agent 1000002; the reminder test instead logs a user in
 * before calling addRemind and modRemind.
 */
package com.syrizo.scrm.remind.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmRemindService;
import com.syrizo.scrm.common.service.dto.LeadsAllocRemindReq;
import com.syrizo.scrm.common.service.dto.RemindMsgDto;
import com.syrizo.scrm.common.service.dto.req.ScrmAddRemindReqDto;
import com.syrizo.scrm.common.service.dto.req.ScrmModRemindReqDto;
import com.syrizo.scrm.common.service.dto.req.ScrmRemindDetailReqDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkNotify;
import com.syrizo.scrm.dal.wework.entity.WeworkNotifyWeekDetail;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyWeekDetailMapper;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The reminders other parts send by member numbers, their reminder settings through the common DTOs, and leads notices. */
@SpringBootTest(classes = Main.class)
class ScrmRemindServiceImplTest extends RemindTestBase {
    @Autowired ScrmRemindService service;
    @Autowired QyRemindMapper remindMapper;
    @Autowired QyRemindDetailMapper detailMapper;
    /**
     * These four mappers seed the notify settings, their weekday rows, department links and the
     * organization that the leads test relies on.
     */
    @Autowired WeworkNotifyMapper notifyMapper;
    @Autowired WeworkNotifyWeekDetailMapper weekDetailMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;
    @Autowired OrganizationMapper organizationMapper;

    @Test
    void messagesGoToTheMembersOfTheNumbersAndFailuresStayQuiet() throws Exception {
        biz(null);
        authorize(1000002);
        WeworkUser amy = member("Amy");
        WeworkUser bob = member("Bob");
        // Two member nums go in one call, and the test expects a single message to both members.
        service.sendMsg(corpId, Arrays.asList(amy.getNum(), bob.getNum()), "hello");
        RemindMsgDto news = new RemindMsgDto();
        news.setTitle("title");
        news.setUrl("http://page");
        service.sendNewMsg(corpId, Collections.singletonList(amy.getNum()), Collections.singletonList(news));
        // An empty number list, a corp that was never created, and the single-userid overload for
        // that corp must each return without throwing and without sending. That is why exactly two
        // messages are expected below.
        service.sendMsg(corpId, Collections.emptyList(), "nobody");
        service.sendMsg("none" + uid, Collections.singletonList(amy.getNum()), "no app");
        service.sendMsg("none" + uid, "u1", "no app");

        // The messages are read once, without awaitMessages, so the count of two assumes each send
        // has reached the endpoint by the time its call returns.
        List<JsonNode> sent = messages();
        assertEquals(2, sent.size());
        // touser joins the members' userids, not their nums, with '|'. Comparing as sets leaves
        // the order of the two free.
        assertEquals(new HashSet<>(Arrays.asList(amy.getWeworkUserId(), bob.getWeworkUserId())),
                new HashSet<>(Arrays.asList(sent.get(0).path("touser").asText().split("\\|"))));
        assertEquals("hello", sent.get(0).path("text").path("content").asText());
        assertEquals(amy.getWeworkUserId(), sent.get(1).path("touser").asText());
        assertEquals("http://page", sent.get(1).path("news").path("articles").get(0).path("url").asText());
    }

    /**
     * The send time is one hour (3,600,000 ms) after the call, so it always lies in the future.
     */
    static ScrmRemindDetailReqDto detail(String num) {
        ScrmRemindDetailReqDto d = new ScrmRemindDetailReqDto();
        d.setWeworkUserNum(num);
        d.setSendTime(new Date(System.currentTimeMillis() + 3_600_000));
        return d;
    }

    /**
     * The probe sets only corpId and isDeleted = 0, so only this corp's live detail rows are
     * selected.
     */
    List<QyRemindDetail> liveDetails() {
        QyRemindDetail probe = new QyRemindDetail();
        probe.setCorpId(corpId);
        probe.setIsDeleted(0);
        return detailMapper.select(probe);
    }

    @Test
    void remindsAreSetAndChangedThroughTheCommonDtos() {
        biz(null);
        User carol = user("Carol", null);
        login(carol);
        // nanoTime supplies an fkId that other runs are unlikely to reuse, since the reminder is
        // found again by this fkId in modRemind.
        long fkId = System.nanoTime();
        ScrmAddRemindReqDto add = new ScrmAddRemindReqDto();
        add.setBizType(2);
        add.setRemindType(1);
        add.setFkId(fkId);
        add.setFkCreateBy(carol.getId());
        add.setOperatorId(carol.getId());
        add.setBizId(bizId);
        add.setCorpId(corpId);
        add.setRemindDetailReqDtos(Collections.singletonList(detail("n1" + uid)));
        // This first add carries no content, and the test expects no reminder row at all for the
        // corp afterwards.
        service.addRemind(add);
        QyRemind probe = new QyRemind();
        probe.setCorpId(corpId);
        assertTrue(remindMapper.select(probe).isEmpty());

        // The same request with content set is expected to create the reminder with its one
        // detail, for n1.
        add.setContent("call ${remark}");
        service.addRemind(add);
        assertEquals(Collections.singletonList("n1" + uid), liveDetails().stream().map(QyRemindDetail::getWeworkUserNum).collect(Collectors.toList()));

        ScrmModRemindReqDto mod = new ScrmModRemindReqDto();
        mod.setBizType(2);
        mod.setRemindType(1);
        mod.setContent("call again");
        mod.setFkId(fkId);
        mod.setFkCreateBy(carol.getId());
        // The detail list given to mod replaces the old one: n1 must no longer be live while n2
        // and n3 are. The result is sorted because row order is not fixed.
        mod.setRemindDetailReqDtos(Arrays.asList(detail("n2" + uid), detail("n3" + uid)));
        service.modRemind(mod);
        assertEquals(Arrays.asList("n2" + uid, "n3" + uid), liveDetails().stream().map(QyRemindDetail::getWeworkUserNum).sorted().collect(Collectors.toList()));
        // Adding isDeleted = 0 to the probe makes selectOne return the one live reminder, which
        // must carry the modified content.
        probe.setIsDeleted(0);
        assertEquals("call again", remindMapper.selectOne(probe).getContent());
    }

    /**
     * Inserts one switched-on setting of the given type, plus a week-detail row for today's
     * weekday so that it applies on the day the test runs. time is a "start,end" pair. depIds
     * takes comma-separated organization nums and userIds takes member nums or "all".
     */
    void notify(long biz, int type, String time, String depIds, String userIds) {
        WeworkNotify n = new WeworkNotify();
        n.setBizId(biz);
        n.setCorpId(corpId);
        n.setNotifyType(type);
        n.setNotifyTime(time);
        n.setDepIds(depIds);
        n.setUserIds(userIds);
        n.setNotifySwitch(1);
        n.setStatus(1);
        notifyMapper.insertSelective(n);
        WeworkNotifyWeekDetail d = new WeworkNotifyWeekDetail();
        d.setBizId(biz);
        d.setNotifyId(n.getId());
        d.setWeekday(DateUtil.getTodayOfWeek());
        d.setStatus(1);
        weekDetailMapper.insertSelective(d);
    }

    /**
     * The batch number is B plus uid, the same for every notice in one test, and it reappears in
     * the page link checked below.
     */
    LeadsAllocRemindReq leads(long biz, int type, WeworkUser member, int count) {
        LeadsAllocRemindReq req = new LeadsAllocRemindReq();
        req.setBizId(biz);
        req.setNotifyType(type);
        req.setWeworkUserNum(member.getNum());
        req.setBatchNo("B" + uid);
        req.setLeadsCount(count);
        return req;
    }

    /** The member in WeChat Work department deptId. */
    void inDepartment(WeworkUser member, int deptId) {
        WeworkDepartmentUser du = new WeworkDepartmentUser();
        du.setCorpId(corpId);
        du.setWeworkUserId(member.getWeworkUserId());
        du.setDepartmentId(deptId);
        du.setIsDeleted(0);
        departmentUserMapper.insertSelective(du);
    }

    @Test
    void leadsNoticesFollowTheMerchantsNotifySettings() throws Exception {
        biz(null);
        authorize(1000002);
        WeworkUser amy = member("Amy");
        WeworkUser bob = member("Bob");
        WeworkUser cy = member("Cy");
        inDepartment(amy, 7);
        inDepartment(bob, 8);
        inDepartment(cy, 8);
        Organization sales = new Organization();
        sales.setBizId(bizId);
        sales.setCorpId(corpId);
        sales.setNum("o" + uid);
        sales.setPid(0L);
        sales.setName("Sales");
        sales.setWeworkDepartmentId(7);
        sales.setIsDeleted(0);
        organizationMapper.insertSelective(sales);
        // Type 3, all day, for every member: amy's two-lead notice is sent.
        notify(bizId, 3, "00:00,23:59:59", null, "all");
        // Type 4, all day, reaches the Sales organization (department 7, which holds amy), a num
        // with no organization, and bob by num. cy is in department 8 only, so cy gets nothing.
        notify(bizId, 4, "00:00,23:59:59", sales.getNum() + ",gone" + uid, bob.getNum());
        // Type 1 has a window from 00:00 to 00:00, and the test expects amy's type-1 notice to
        // send nothing.
        notify(bizId, 1, "00:00,00:00", null, "all");
        // A second biz id, far above bizId, in the same corp. Its setting names bob directly, so
        // bob's notice under this biz is expected to go out too.
        long otherBiz = bizId + 1_000_000_000L;
        notify(otherBiz, 4, "00:00,23:59:59", "gone" + uid, bob.getNum());

        service.leadsAllocRemind(leads(bizId, 3, amy, 2));
        service.leadsAllocRemind(leads(bizId, 4, amy, 1));
        service.leadsAllocRemind(leads(bizId, 4, bob, 1));
        service.leadsAllocRemind(leads(bizId, 4, cy, 1));
        service.leadsAllocRemind(leads(bizId, 1, amy, 1));
        service.leadsAllocRemind(leads(otherBiz, 4, bob, 1));

        // The expected order amy, amy, bob, bob traces the six calls: type 3 to amy, type 4 to amy
        // through Sales, type 4 to bob by num, nothing for cy, nothing for type 1, and otherBiz
        // type 4 to bob.
        List<JsonNode> sent = messages();
        assertEquals(Arrays.asList(amy, amy, bob, bob).stream().map(WeworkUser::getWeworkUserId).collect(Collectors.toList()),
                sent.stream().map(m -> m.path("touser").asText()).collect(Collectors.toList()));
        // The first message is the type-3 notice, and its description carries the count of 2
        // leads.
        JsonNode bind = sent.get(0).path("news").path("articles").get(0);
        assertEquals("线索分配通知", bind.path("title").asText());
        assertEquals("2个新分配线索，>>查看详情", bind.path("description").asText());
        // The article link is an OAuth authorize URL for corpId. Its redirect is the URL-encoded
        // oauth.json endpoint, and its state is the URL-encoded bind page carrying notifyType, the
        // member num, the batch number and corpId.
        String page = "http://127.0.0.1:8080/bindNotice?notifyType=3&weworkUserNum=" + amy.getNum() + "&batchNo=B" + uid + "&corpId=" + corpId;
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + corpId + "&redirect_uri="
                + URLEncoder.encode("http://127.0.0.1:8080/dkf/oauth.json", "UTF-8") + "&response_type=code&scope=snsapi_base&state="
                + URLEncoder.encode(page, "UTF-8") + "#wechat_redirect", bind.path("url").asText());
        // The second message is amy's type-4 notice for 1 lead, with a picture URL containing
        // "unbind".
        JsonNode unbind = sent.get(1).path("news").path("articles").get(0);
        assertEquals("线索解绑通知", unbind.path("title").asText());
        assertEquals("1个线索被回收释放，>>查看详情", unbind.path("description").asText());
        assertTrue(unbind.path("picurl").asText().contains("unbind"));
    }
}
