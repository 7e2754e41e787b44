/*
 * Follows a visitor through a released form from the client side. Opening writes an access log and
 * a visit event and tags the customer. Submitting stores one row per answer, adds option and
 * submit tags, records the mobile and creates a CRM lead; when the release asks for it, it also
 * messages the sharer and writes a follow record. Results are read back from the mappers, the
 * customer-centre store, the CRM lead service and the /stub/wework endpoint that collects agent
 * messages.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.enums.EventType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormSubmit;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormSubmitMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.FormReleaseDto;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** A visitor opens a shared form and submits it: tags on the customer, the customer centre, the CRM, the sharer told. */
@SpringBootTest(classes = Main.class)
class FormClientServiceImplTest extends FormTestSupport {
    @Autowired DynamicFormSubmitMapper submitMapper;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired CrmLeadsService crmLeadsService;

    @Test
    void aCustomerOpensAndSubmitsAFormAndIsTaggedAndRecordedAsALead() throws Exception {
        List<String> t = tags("表单" + uid(), "男客", "打开过", "提交过");
        DynamicFormDto dto = formDto("报名表", ele("mobile", "手机", 1, 1), ele("name", "姓名", 1, 1), ele("sex", "性别", 0, 0));
        dto.setLeadsSyncSwitch(1);
        dto.setTitleTags(Collections.singletonList(titleTag("sex", "男", t.get(0))));
        String num = formService.add(dto);
        FormReleaseDto release = releaseDto(num, defaultGroup());
        release.setAttachTag(1);
        release.setAccessTagIds(Collections.singletonList(t.get(1)));
        release.setSubmitTagIds(Collections.singletonList(t.get(2)));
        formService.release(release);
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());

        DynamicFormAccessLog opened = open(share(num), "v" + uid(), c.getContactId(), "Li", "127.0.0.1");
        // The loopback address gives the city 本机. An open that has not been submitted has submit 0
        // and carries the release's access tag.
        assertEquals(Arrays.asList(num, "Li", "本机", 0, t.get(1)), Arrays.asList(opened.getDynamicFormNum(), opened.getNickname(),
                opened.getCity(), opened.getSubmit(), opened.getAccessTagIds()));
        // After opening, only the access tag t1 is on the contact as seen by member me.
        assertEquals(Collections.singletonList(t.get(1)), remoteTags(me, c));
        CustomerEventReq visit = event(opened.getCustomerNum(), EventType.VISIT_PAGE.getCode());
        // The visit event points at the access log by its num.
        assertEquals(opened.getNum(), visit.getEventData().getAccessNum());

        // A fresh 11-digit mobile each run: 139 followed by the random number padded to 8 digits,
        // so 4213 gives 13900004213.
        String mobile = "139" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        submit(opened.getNum(), "mobile", mobile, "name", "李雷", "sex", "男");
        DynamicFormAccessLog submitted = accessLogMapper.selectByPrimaryKey(opened.getId());
        // Submitting sets the same log to submit 1 and records the submit tag.
        assertEquals(Arrays.asList(1, t.get(2)), Arrays.asList(submitted.getSubmit(), submitted.getSubmitTagIds()));
        DynamicFormSubmit rows = new DynamicFormSubmit();
        rows.setDynamicFormAccessLogNum(opened.getNum());
        assertEquals(Arrays.asList("mobile", "name", "sex"), submitMapper.select(rows).stream().map(DynamicFormSubmit::getFormKey)
                .sorted().collect(Collectors.toList()));
        // All three tags are now present: t0 from answering 男 to sex, t1 from opening and t2 from
        // submitting.
        assertEquals(new HashSet<>(t), new HashSet<>(remoteTags(me, c)));
        // The visit event read before submitting now lists the three answers.
        assertEquals(3, visit.getEventData().getSubmitList().size());
        assertTrue(store.customersOf(biz.getId()).stream().flatMap(cu -> cu.getEvents().stream()).map(e -> (CustomerEventReq) e)
                .anyMatch(e -> EventType.ADD_MOBILE.getCode().equals(e.getEventType()) && mobile.equals(e.getEventData().getMobile())));
        // the mobile is bound to the customer's WeChat Work contact
        assertEquals(c.getCustomerNum(), ccCustomerNumService.getCustomerNumByMobile(biz.getId(), mobile));
        CrmLeadsInfoReq leadQuery = new CrmLeadsInfoReq();
        leadQuery.setCorpId(corpId);
        leadQuery.setMobile(mobile);
        CrmLeadsInfoResp lead = crmLeadsService.getLeads(leadQuery);
        // With leads sync switched on for the form, the lead takes its name from the name answer
        // and is bound to the sharer's user.
        assertEquals(Arrays.asList("李雷", user.getId()), Arrays.asList(lead.getName(), lead.getBindingUserId()));
    }

    @Test
    void theSharerIsToldAndFollowsUpAFriendAndAVisitorSubmitsOnceWhenLimited() throws Exception {
        String num = formService.add(formDto("预约", ele("name", "姓名", 1, 0)));
        FormReleaseDto release = releaseDto(num, defaultGroup());
        release.setSendRemind(1);
        release.setWriteFollow(1);
        // Reminders and follow records are switched on, with at most one submission per visitor.
        release.setSubmitLimit(1);
        formService.release(release);
        String shareNum = share(num);
        WeworkContact friend = contact("Li Lei"), stranger = contact("Han Meimei");
        relate(me, friend, new Date());
        // The stranger is a contact of the other member, not of me, who shares the form.
        relate(other, stranger, new Date());

        String visitor = "v" + uid();
        submit(open(shareNum, visitor, friend.getContactId(), "Li", "127.0.0.1").getNum(), "name", "李雷");
        submit(open(shareNum, "v" + uid(), stranger.getContactId(), "Han", "127.0.0.1").getNum(), "name", "韩梅梅");
        submit(open(shareNum, "v" + uid(), null, null, "127.0.0.1").getNum(), "name", "路人");
        // The first visitor opens again with the same visitor id, and this second submission is
        // refused.
        String again = open(shareNum, visitor, friend.getContactId(), "Li", "127.0.0.1").getNum();
        assertThrows(BusinessException.class, () -> submit(again, "name", "李雷"));

        List<String> told = new ArrayList<>();
        // The endpoint returns the agent messages sent for the corp as a JSON array; each message
        // becomes "touser:content".
        new ObjectMapper().readTree(new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", String.class, corpId))
                .forEach(m -> told.add(m.path("touser").asText() + ":" + m.path("text").path("content").asText()));
        // One message per accepted submission, three in all; the refused submission sends none.
        assertEquals(3, told.size());
        assertTrue(told.get(0).startsWith(me.getWeworkUserId() + ":【动态表单】\n Li提交了您的表单《预约》"), told.get(0));
        assertTrue(told.get(0).contains("企业客户") && told.get(0).contains("查看客户详情"), told.get(0));
        // The third, anonymous visitor is named as a guest and marked as not a company customer.
        assertTrue(told.get(2).contains("游客提交了您的表单《预约》") && told.get(2).contains("非企业客户"), told.get(2));

        FollowRecord probe = new FollowRecord();
        probe.setCorpId(corpId);
        probe.setType(CustomerFollowType.FORM_CUSTOMER_FOLLOW.getValue());
        List<FollowRecord> follows = followRecordMapper.select(probe);
        // Only the sharer's friend gets a follow record; the stranger and the anonymous visitor
        // get none.
        assertEquals(Collections.singletonList(friend.getContactId()), follows.stream().map(FollowRecord::getWeworkContactId).collect(Collectors.toList()));
        assertEquals(Arrays.asList(me.getNum(), "提交了表单《预约》"), Arrays.asList(follows.get(0).getWeworkUserNum(), follows.get(0).getContent()));
    }

    @Test
    void eachChosenOptionGivesItsTagsAndNothingElseIsTagged() throws Exception {
        List<String> t = tags("爱好" + uid(), "篮球迷", "足球迷", "泳客");
        DynamicFormDto dto = formDto("爱好", ele("hobby", "爱好", 0, 0));
        dto.setTitleTags(Arrays.asList(titleTag("hobby", "篮球", t.get(0)), titleTag("hobby", "足球", t.get(1)),
                titleTag("hobby", "游泳", t.get(2))));
        String num = formService.add(dto);
        formService.release(releaseDto(num, defaultGroup()));
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());

        DynamicFormAccessLog opened = open(share(num), "v" + uid(), c.getContactId(), "Li", "127.0.0.1");
        // No access tags were set at release, so the log's access tag ids are empty.
        assertEquals("", opened.getAccessTagIds());
        // Two options are chosen in one comma-separated answer.
        submit(opened.getNum(), "hobby", "篮球,足球");
        // Only the two chosen options' tags are given; swimming's tag is not.
        assertEquals(new HashSet<>(t.subList(0, 2)), new HashSet<>(remoteTags(me, c)));
    }

    /**
     * Returns the customer's first event of the given type; get() throws NoSuchElementException
     * when there is none.
     */
    CustomerEventReq event(String customerNum, String type) {
        return store.existing(biz.getId(), customerNum).getEvents().stream().map(e -> (CustomerEventReq) e)
                .filter(e -> type.equals(e.getEventType())).findFirst().get();
    }
}
