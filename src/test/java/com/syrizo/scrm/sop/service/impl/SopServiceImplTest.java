/*
 * Tests for the SOP service, run against real mappers. SOPs are made through addSop from request
 * builders, then read back through list, sopDetail and the mappers to check stored stages,
 * conditions, users and per-stage customer counts. Edits go through modSop, which is refused while
 * an SOP is enabled and accepted after enableSop switches it off; parts an edit leaves out end up
 * soft-deleted. The sidebar test stores reminds for a contact customer and a mobile-only customer
 * and checks how each one is described. Business, user and contact fixtures come from the
 * inherited support class, and each test gets its own enabled template that stages name by number.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.IdAndNameDto;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopRemind;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopConditionMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopRemindMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.sop.dto.SopAddOrModReq;
import com.syrizo.scrm.sop.dto.SopBaseReq;
import com.syrizo.scrm.sop.dto.SopConditionReq;
import com.syrizo.scrm.sop.dto.SopEnableReq;
import com.syrizo.scrm.sop.dto.SopListReq;
import com.syrizo.scrm.sop.dto.SopListResp;
import com.syrizo.scrm.sop.dto.SopStageReq;
import com.syrizo.scrm.sop.dto.req.SopRemindCustomerListReq;
import com.syrizo.scrm.sop.dto.resp.SopDetailResp;
import com.syrizo.scrm.sop.dto.resp.SopRemindCustomerListResp;
import com.syrizo.scrm.sop.service.SopService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SopServiceImpl: a business's own SOPs (journey stages, entry conditions, members), their switch and the sidebar's remind list. */
@SpringBootTest(classes = Main.class)
class SopServiceImplTest extends ContactTestSupport {
    @Autowired SopService sopService;
    @Autowired SopMapper sopMapper;
    @Autowired SopContentMapper contentMapper;
    @Autowired SopConditionMapper conditionMapper;
    @Autowired SopUserMapper sopUserMapper;
    @Autowired SopTemplateMapper templateMapper;
    @Autowired SopFinalCustomerMapper finalCustomerMapper;
    @Autowired SopRemindMapper remindMapper;

    /**
     * Condition contents in stored JSON form: a param array of tags, or a param object of
     * new-customer flags; the tests compare contents by these exact strings.
     */
    static final String TAG = "{\"param\":[{\"tagId\":\"t1\",\"groupId\":\"g1\",\"name\":\"vip\"}]}";
    static final String NEW = "{\"param\":{\"qyNewCustomer\":1}}";

    SopTemplate template;

    /**
     * Gives the inherited user a number, since requests name users by number, and stores the
     * enabled template that template stages refer to by its number.
     */
    @BeforeEach
    void operatorNumAndTemplate() {
        user.setNum("u" + uid());
        userMapper.updateByPrimaryKeySelective(user);
        active(me, 0);
        active(other, 0);
        template = new SopTemplate();
        template.setNum("tp" + uid());
        template.setBizId(biz.getId());
        template.setTemplateName("touch");
        template.setIsEnabled(1);
        template.setIsDeleted(0);
        templateMapper.insertSelective(template);
    }

    /**
     * Every condition built here has op type 1; a null id makes a new condition, while an existing
     * id makes modSop edit that condition.
     */
    static SopConditionReq condition(Long id, String type, String content) {
        SopConditionReq c = new SopConditionReq();
        c.setId(id);
        c.setConditionType(type);
        c.setOpType(1);
        c.setConditionContent(content);
        return c;
    }

    /**
     * With a template number the stage is template-driven with frequency type 1 and no text
     * remind; without one it gets the text "call them" at 09:30:00. The remind gap is always 1.
     */
    static SopStageReq stage(Long id, String name, long seq, String tmpNum, SopConditionReq... conditions) {
        SopStageReq s = new SopStageReq();
        s.setId(id);
        s.setStageName(name);
        s.setStageSeq(seq);
        s.setSopTmpId(tmpNum);
        s.setFrequencyType(tmpNum == null ? null : 1);
        s.setRemindGap(1L);
        s.setRemindContent(tmpNum == null ? "call them" : null);
        s.setRemindDate(tmpNum == null ? "09:30:00" : null);
        s.setConditions(Arrays.asList(conditions));
        return s;
    }

    /**
     * Users are sent by number only, through the id field of IdAndNameDto; the SOP type is always
     * 1.
     */
    SopAddOrModReq req(String name, List<User> users, SopStageReq... stages) {
        SopAddOrModReq r = new SopAddOrModReq();
        r.setSopName(name);
        r.setSopType(1);
        r.setUsers(users.stream().map(u -> {
            IdAndNameDto d = new IdAndNameDto();
            d.setId(u.getNum());
            return d;
        }).collect(Collectors.toList()));
        r.setStages(Arrays.asList(stages));
        return r;
    }

    /**
     * Finds an SOP by business and name, which is why each test gives its SOP a unique name.
     */
    Sop sopNamed(String name) {
        Sop q = new Sop();
        q.setBizId(biz.getId());
        q.setSopName(name);
        return sopMapper.selectOne(q);
    }

    @Test
    void addedSopIsListedWithItsStagesCountsAndDetail() {
        String name = "sop" + uid();
        // Stages are sent out of order (seq 1, then 0); the reads below return them sorted by seq.
        sopService.addSop(req(name, Collections.singletonList(user),
                stage(null, "later", 1, template.getNum(), condition(null, "newCustomer", NEW)),
                stage(null, "intro", 0, null, condition(null, "customerTag", TAG))));
        Sop sop = sopNamed(name);
        // Index 1 is the "later" stage, because sopStageList returns stages by seq.
        SopContent later = contentMapper.sopStageList(biz.getId(), sop.getId()).get(1);
        // One final customer on the later stage, so the list shows a count of 1 there and null for
        // the intro stage, which has none.
        SopFinalCustomer fc = new SopFinalCustomer();
        fc.setBizId(biz.getId());
        fc.setSopId(sop.getId());
        fc.setSopContentId(later.getId());
        fc.setUserId(user.getId());
        fc.setCustomerId("C" + uid());
        fc.setTmpStep(0L);
        fc.setIsDeleted(0);
        finalCustomerMapper.insertSelective(fc);

        SopListReq lq = new SopListReq();
        lq.setSopNameQuery(name);
        // An empty PageDto that list fills with the total count, here 1 for the unique name.
        lq.setPageDto(new PageDto());
        List<SopListResp> list = sopService.list(lq);
        assertEquals(1, list.size());
        assertEquals(1, lq.getPageDto().getCount());
        SopListResp row = list.get(0);
        assertEquals(sop.getNum(), row.getSopNum());
        assertEquals(1, row.getIsEnable());
        assertEquals("operator", row.getCreateBy());
        assertEquals(Arrays.asList("intro", "later"), row.getStages().stream().map(s -> s.getStageName()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(null, 1), row.getStages().stream().map(s -> s.getCustomerCount()).collect(Collectors.toList()));

        SopBaseReq dq = new SopBaseReq();
        dq.setSopId(sop.getNum());
        SopDetailResp detail = sopService.sopDetail(dq);
        assertEquals(name, detail.getSopName());
        assertEquals(user.getNum(), detail.getUsers().get(0).getId());
        // The detail resolves the user's number to its member's wework user id.
        assertEquals(me.getWeworkUserId(), detail.getUsers().get(0).getWeworkUserId());
        SopStageReq intro = detail.getStages().get(0);
        assertEquals("call them", intro.getRemindContent());
        assertEquals("09:30:00", intro.getRemindDate());
        // A text-remind stage has no template id; the template stage comes back with both the
        // template's number and its name.
        assertNull(intro.getSopTmpId());
        assertEquals("customerTag", intro.getConditions().get(0).getConditionType());
        SopStageReq second = detail.getStages().get(1);
        assertEquals(template.getNum(), second.getSopTmpId());
        assertEquals("touch", second.getSopTmpName());
        assertEquals(NEW, second.getConditions().get(0).getConditionContent());
    }
    /** A stage left without conditions gets the ones an edit adds. */
    @Test
    void anEditAddsConditionsToAStageWithoutAny() {
        String name = "sop" + uid();
        sopService.addSop(req(name, Collections.singletonList(user), stage(null, "intro", 0, null, condition(null, "customerTag", TAG))));
        Sop sop = sopNamed(name);
        SopContent intro = contentMapper.sopStageList(biz.getId(), sop.getId()).get(0);
        // Deleting the stage's conditions directly leaves it with none, the state this edit has to
        // fill.
        conditionMapper.delConditionByStageIds(biz.getId(), sop.getId(), Collections.singletonList(intro.getId()), user.getId());
        SopEnableReq off = new SopEnableReq();
        off.setSopId(sop.getNum());
        off.setIsEnable(0);
        // Switched off first, because modSop refuses an enabled SOP.
        sopService.enableSop(off);
        SopAddOrModReq mod = req(name, Collections.singletonList(user), stage(intro.getId(), "intro", 0, null, condition(null, "newCustomer", NEW)));
        mod.setSopId(sop.getNum());
        sopService.modSop(mod);
        // The stage now holds only the condition the edit added.
        assertEquals(Collections.singletonList(NEW), conditionMapper.queryConditionByContentId(biz.getId(), sop.getId(), intro.getId())
                .stream().map(SopCondition::getConditionContent).collect(Collectors.toList()));
    }

    @Test
    void aSopIsCheckedAndOnlyEditedWhenDisabled() {
        // Adds that are rejected: a stage without conditions, a tag condition with an empty list
        // and a new-customer condition with both flags 0 (IllegalArgumentException), and content
        // that is not JSON (BusinessException).
        assertThrows(IllegalArgumentException.class, () -> sopService.addSop(req("x", Collections.singletonList(user), stage(null, "s", 0, null))));
        assertThrows(IllegalArgumentException.class, () -> sopService.addSop(req("x", Collections.singletonList(user),
                stage(null, "s", 0, null, condition(null, "customerTag", "{\"param\":[]}")))));
        assertThrows(IllegalArgumentException.class, () -> sopService.addSop(req("x", Collections.singletonList(user),
                stage(null, "s", 0, null, condition(null, "newCustomer", "{\"param\":{\"qyNewCustomer\":0,\"newLeads\":0}}")))));
        assertThrows(BusinessException.class, () -> sopService.addSop(req("x", Collections.singletonList(user),
                stage(null, "s", 0, null, condition(null, "customerTag", "not json")))));

        String name = "sop" + uid();
        sopService.addSop(req(name, Collections.singletonList(user),
                stage(null, "intro", 0, null, condition(null, "customerTag", TAG), condition(null, "newCustomer", NEW)),
                stage(null, "later", 1, template.getNum(), condition(null, "newCustomer", NEW))));
        Sop sop = sopNamed(name);
        List<SopContent> stages = contentMapper.sopStageList(biz.getId(), sop.getId());
        List<SopCondition> introConditions = conditionMapper.queryConditionByContentId(biz.getId(), sop.getId(), stages.get(0).getId());
        SopCondition laterCondition = conditionMapper.queryConditionByContentId(biz.getId(), sop.getId(), stages.get(1).getId()).get(0);
        // A second user bound to the other member, used by the edit to replace the SOP's user
        // list.
        User second = new User();
        second.setBizId(biz.getId());
        second.setCorpId(corpId);
        second.setNum("u" + uid());
        second.setName("second");
        second.setWeworkUserId(other.getWeworkUserId());
        second.setEnabled(1);
        second.setIsDeleted(0);
        userMapper.insertSelective(second);
        String tag2 = TAG.replace("vip", "gold");
        // The edit renames the SOP, swaps its user, keeps the first stage by id but moves it to a
        // template with a changed first condition, drops its second condition and the later stage,
        // and adds a new stage.
        SopAddOrModReq mod = req(name + "x", Collections.singletonList(second),
                stage(stages.get(0).getId(), "intro2", 0, template.getNum(), condition(introConditions.get(0).getId(), "customerTag", tag2)),
                stage(null, "new", 2, null, condition(null, "newCustomer", NEW)));
        mod.setSopId(sop.getNum());
        // Refused because addSop leaves the SOP enabled, as the listing test's isEnable of 1
        // shows.
        assertThrows(BusinessException.class, () -> sopService.modSop(mod));

        SopEnableReq off = new SopEnableReq();
        off.setSopId(sop.getNum());
        off.setIsEnable(0);
        sopService.enableSop(off);
        assertEquals(0, sopMapper.selectByPrimaryKey(sop.getId()).getIsEnable());
        sopService.modSop(mod);

        // off is reused as the detail request, since it carries the SOP number.
        SopDetailResp detail = sopService.sopDetail(off);
        assertEquals(name + "x", detail.getSopName());
        assertEquals(Collections.singletonList(second.getNum()), detail.getUsers().stream().map(u -> u.getId()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("intro2", "new"), detail.getStages().stream().map(SopStageReq::getStageName).collect(Collectors.toList()));
        SopStageReq intro = detail.getStages().get(0);
        assertEquals(template.getNum(), intro.getSopTmpId());
        // Moving the stage to a template leaves its remind content as an empty string, not null.
        assertEquals("", intro.getRemindContent());
        assertEquals(1, intro.getConditions().size());
        assertEquals(introConditions.get(0).getId(), intro.getConditions().get(0).getId());
        assertEquals(tag2, intro.getConditions().get(0).getConditionContent());
        // What the edit left out is soft-deleted: the second intro condition, the later stage and
        // that stage's condition.
        assertEquals(1, conditionMapper.selectByPrimaryKey(introConditions.get(1).getId()).getIsDeleted());
        assertEquals(1, contentMapper.selectByPrimaryKey(stages.get(1).getId()).getIsDeleted());
        assertEquals(1, conditionMapper.selectByPrimaryKey(laterCondition.getId()).getIsDeleted());
        // The SOP's user rows now hold only the second user.
        assertEquals(Collections.singletonList(second.getId()),
                sopUserMapper.queryListBySopId(biz.getId(), sop.getId()).stream().map(SopUser::getUserId).collect(Collectors.toList()));
        SopBaseReq unknown = new SopBaseReq();
        unknown.setSopId("none" + uid());
        // An unknown SOP number gives null rather than an exception.
        assertNull(sopService.sopDetail(unknown));
    }

    @Test
    void sidebarListsTheRemindedCustomersWithTheirContactOrCrmDetails() {
        SopRemindCustomerListReq req = new SopRemindCustomerListReq();
        // A request with no main number is rejected; with a main number but an unknown user id
        // (-5) the list is simply empty.
        assertThrows(IllegalArgumentException.class, () -> sopService.sidebarCustomerList(req));
        req.setMainNum("m" + uid());
        req.setUserId(-5L);
        assertTrue(sopService.sidebarCustomerList(req).isEmpty());

        WeworkContact friend = contact("friend");
        // The friend contact gets type 1 and an avatar, and its relation with me a remark, which
        // the list returns as the nickname.
        friend.setType(1);
        friend.setAvatar("http://a/1.png");
        weworkContactMapper.updateByPrimaryKeySelective(friend);
        WeworkContactRelation r = relate(me, friend, new Date());
        r.setRemark("my friend");
        relationMapper.updateByPrimaryKeySelective(r);
        // A random mobile, 139 followed by eight digits, turned into a customer-centre number;
        // this customer has the mobile but no contact.
        String mobile = String.format("139%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        String crmNum = ccCustomerNumService.getCustomerNumByMobile(biz.getId(), mobile);
        // One unsent remind per customer, both under the same main number and user.
        for (String customer : Arrays.asList(friend.getCustomerNum(), crmNum)) {
            SopRemind remind = new SopRemind();
            remind.setNum("rm" + uid());
            remind.setBizId(biz.getId());
            remind.setMainNum(req.getMainNum());
            remind.setUserId(user.getId());
            remind.setCustomerId(customer);
            remind.setSendStatus(0);
            remind.setIsDeleted(0);
            remindMapper.insertSelective(remind);
        }
        req.setUserId(user.getId());
        req.setPageDto(new PageDto());
        List<SopRemindCustomerListResp> list = sopService.sidebarCustomerList(req);
        // Both reminds are counted; each customer is then found by id, because the list order is
        // not checked.
        assertEquals(2, req.getPageDto().getCount());
        SopRemindCustomerListResp f = list.stream().filter(x -> x.getId().equals(friend.getCustomerNum())).findFirst().get();
        assertEquals(1, f.getType());
        assertEquals("my friend", f.getNickname());
        assertEquals("http://a/1.png", f.getAvatar());
        SopRemindCustomerListResp crm = list.stream().filter(x -> x.getId().equals(crmNum)).findFirst().get();
        // The mobile-only customer comes back as type 3 and lists its mobile.
        assertEquals(3, crm.getType());
        assertEquals(Collections.singletonList(mobile), crm.getCustomerMobiles());
    }
}
