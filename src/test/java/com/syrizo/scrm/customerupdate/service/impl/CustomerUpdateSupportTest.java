/*
 * Runs the customer-update applier in a Spring context and checks the status it records on each
 * stored detail row, along with its changes to contacts, remark mobiles and leads. Each test
 * builds contacts or leads and stores one validated detail row per input dto through rows(), which
 * links each dto to its row by id. It then calls syncUpdateCustomerInfo once with a task from
 * taskDto. outcome() reads the handled rows back under the task id -biz.getId() and renders each
 * as its status, followed by ':' and the fail reason when one is set.
 */
package com.syrizo.scrm.customerupdate.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateDetailDto;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateTaskDto;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** CustomerUpdateSupport applies the rows that passed the checks: to WeChat Work customers (by unionid or mobile) or to CRM leads. */
@SpringBootTest(classes = Main.class)
class CustomerUpdateSupportTest extends CustomerUpdateTestSupport {
    @Autowired CustomerUpdateSupport support;
    @Autowired CrmProductLineService productLineService;
    @Autowired CrmLeadsService leadsService;

    /**
     * One generator shared by every mobile() call, so mobiles differ between calls and tests with
     * high likelihood.
     */
    static final Random RANDOM = new Random();

    /**
     * Builds an 11-character mobile: '139' followed by the random int zero-padded to 8 digits, so
     * 42 gives 13900000042.
     */
    static String mobile() {
        return "139" + String.format("%08d", RANDOM.nextInt(100_000_000));
    }

    /**
     * taskType 1 is used by the contact tests, and 2 with a product line by the leads test.
     * remarkWay goes straight to setRemarkNameHandleWay and is null for leads. The task id here is
     * -1, while rows() and outcome() key the rows by -biz.getId().
     */
    CustomerUpdateTaskDto taskDto(int taskType, Integer remarkWay) {
        CustomerUpdateTaskDto dto = new CustomerUpdateTaskDto();
        dto.setBizId(biz.getId());
        dto.setCorpId(corpId);
        dto.setTaskId(-1L);
        dto.setTaskType(taskType);
        dto.setInputType(2);
        dto.setTagHandleWay(1);
        dto.setRemarkNameHandleWay(remarkWay);
        dto.setOperatorUserId(user.getId());
        return dto;
    }

    /** A stored detail row for each dto (validated), its id put on the dto. */
    List<CustomerUpdateDetailDto> rows(CustomerUpdateDetailDto... dtos) {
        // All details go in one batch, and each entity's id is read afterwards. This relies on the
        // batch insert filling ids in list order, so the i-th dto gets the i-th row's id.
        List<CustomerUpdateTaskDetail> details = new ArrayList<>();
        for (CustomerUpdateDetailDto dto : dtos) {
            CustomerUpdateTaskDetail d = new CustomerUpdateTaskDetail();
            d.init();
            d.setBizId(biz.getId());
            d.setNum("d" + uid());
            // The negative business id serves as task id here, and it is the same key outcome()
            // passes to handled().
            d.setTaskId(-biz.getId());
            d.setValidateStatus(1);
            d.setIsDeleted(0);
            details.add(d);
        }
        detailMapper.batchInsert(details);
        for (int i = 0; i < dtos.length; i++) {
            dtos[i].setTaskDetailId(details.get(i).getId());
        }
        return Arrays.asList(dtos);
    }

    CustomerUpdateDetailDto row(String unionid, String mobile, String communicationMobile, String remark) {
        CustomerUpdateDetailDto d = new CustomerUpdateDetailDto();
        d.setUnionid(unionid);
        d.setMobile(mobile);
        d.setCommunicationMobile(communicationMobile);
        d.setRemarkName(remark);
        return d;
    }

    /** handle status and reason of each row, in order. */
    List<String> outcome(List<CustomerUpdateDetailDto> rows) throws InterruptedException {
        // Asks for exactly as many handled rows as were passed in, under the task id rows() stored
        // them with.
        List<CustomerUpdateTaskDetail> ds = handled(-biz.getId(), rows.size());
        // A null or empty reason adds nothing, so an applied row reads '2' and a refused one reads
        // '3:' plus its reason.
        return ds.stream().map(d -> d.getHandleStatus() + (StringUtils.isEmpty(d.getHandleFailReason()) ? "" : ":" + d.getHandleFailReason()))
                .collect(Collectors.toList());
    }

    @Test
    void communicationMobileIsSetOnceAndNeverOverAMobileTheCentreHoldsElsewhere() throws Exception {
        WeworkContact a = unionContact("A", "Li", me);
        WeworkContact c = unionContact("C", null, me);
        WeworkContact byMobile = contact("D");
        relate(me, byMobile, new Date());
        String mobileOfD = mobile();
        store.linkMobile(biz.getId(), mobileOfD, byMobile.getCustomerNum());
        String taken = mobile();
        store.linkMobile(biz.getId(), taken, contact("X").getCustomerNum());
        String fresh = mobile();
        // Five rows, in order: a with the fresh mobile; the same row again; c with a mobile
        // already linked to contact X; an unknown unionid with D's mobile and a new communication
        // mobile; and D by mobile alone with remark VIP. outcome() lists them in this order.
        List<CustomerUpdateDetailDto> rows = rows(
                row(a.getUnionid(), null, fresh, null),
                row(a.getUnionid(), null, fresh, null),
                row(c.getUnionid(), null, taken, null),
                row("un-none" + uid(), mobileOfD, mobile(), null),
                row(null, mobileOfD, null, "VIP"));

        support.syncUpdateCustomerInfo(taskDto(1, 1), rows);

        // Only the first of a's two identical rows applies, and the repeat is refused as already
        // present. Rows 3 and 4 both get the manual-change reason. The last row, which carries
        // only a remark, applies.
        assertEquals(Arrays.asList("2", "3:互通手机号已存在", "3:暂不支持修改互通手机号,请手动修改",
                "3:暂不支持修改互通手机号,请手动修改", "2"), outcome(rows));
        // The new mobile: recorded for the member, sent to WeChat Work, and the customer's mobile in the centre.
        WeworkContactMobile probe = new WeworkContactMobile();
        probe.setCorpId(corpId);
        probe.setContactId(a.getContactId());
        // Exactly one mobile record for a's contact, the fresh one, although two rows asked for
        // it.
        assertEquals(Collections.singletonList(fresh),
                contactMobileMapper.select(probe).stream().map(WeworkContactMobile::getRemarkMobile).collect(Collectors.toList()));
        assertEquals(fresh, remoteRemark(me, a).path("remark_mobiles").path(0).asText());
        assertEquals(fresh, store.existing(biz.getId(), a.getCustomerNum()).getMobile1());
        // Found by its mobile, the customer gets the row's remark in place of the member's.
        assertEquals("VIP", remoteRemark(me, byMobile).path("remark").asText());
    }

    @Test
    void aNewCommunicationMobileReplacesTheMembersOldMobileRecord() throws Exception {
        WeworkContact a = unionContact("A", null, me);
        // Gives a an older remark mobile first, so the update has a record to replace.
        remarkMobile(me, a, mobile(), 0);
        String fresh = mobile();
        List<CustomerUpdateDetailDto> rows = rows(row(a.getUnionid(), null, fresh, null));

        support.syncUpdateCustomerInfo(taskDto(1, 1), rows);

        assertEquals(Collections.singletonList("2"), outcome(rows));
        WeworkContactMobile probe = new WeworkContactMobile();
        probe.setCorpId(corpId);
        probe.setWeworkUserId(me.getWeworkUserId());
        probe.setContactId(a.getContactId());
        // Narrowed to this member and to undeleted records, so only the live records count and the
        // fresh mobile must be the single one left.
        probe.setIsDeleted(0);
        assertEquals(Collections.singletonList(fresh),
                contactMobileMapper.select(probe).stream().map(WeworkContactMobile::getRemarkMobile).collect(Collectors.toList()));
    }

    @Test
    void mobileRowsFindTheLeadByEitherOfItsMobiles() throws Exception {
        CrmProductLineResp line = productLineService.addProductLine(biz.getId(), "Line A");
        String first = mobile();
        String second = mobile();
        String another = mobile();
        CrmLeadsReq req = new CrmLeadsReq();
        req.setCorpId(corpId);
        req.setBizId(biz.getId());
        req.setProductLineId(line.getId());
        req.setMobile(first);
        req.setMobile1(second);
        // The first lead holds both mobiles, and its customer number is kept to read its stage at
        // the end.
        CrmLeadsInfoResp lead = leadsService.addLeads(req);
        // The same request is reused for a second lead: clearing mobile1 leaves it only the third
        // mobile, and it is named Old.
        req.setMobile(another);
        req.setMobile1(null);
        req.setName("Old");
        leadsService.addLeads(req);
        // Matches the first lead only through its second mobile, so this row applies only if leads
        // are found by mobile1 too.
        CustomerUpdateDetailDto bySecond = row(null, second, null, null);
        bySecond.setCustomerName("Wang");
        bySecond.setStageId(7L);
        CustomerUpdateDetailDto tooLong = row(null, another, null, null);
        // 33 characters, so this row is refused for its name length and the second lead keeps the
        // name Old.
        tooLong.setCustomerName(StringUtils.repeat("x", 33));
        List<CustomerUpdateDetailDto> rows = rows(bySecond, tooLong);
        CustomerUpdateTaskDto task = taskDto(2, null);
        task.setProductLineId(line.getId());
        task.setProductLineNum(line.getNum());

        support.syncUpdateCustomerInfo(task, rows);

        assertEquals(Arrays.asList("2", "3:客户名称太长"), outcome(rows));
        CrmLeadsInfoReq find = new CrmLeadsInfoReq();
        find.setCorpId(corpId);
        find.setMobile(second);
        assertEquals("Wang", leadsService.getLeads(find).getName());
        find.setMobile(another);
        assertEquals("Old", leadsService.getLeads(find).getName());
        // The stage the row set is stored for the first lead's customer, holding stage id 7 and
        // the product line's num rather than its id.
        SetStageReq stage = (SetStageReq) store.existing(biz.getId(), lead.getCustomerNum()).getStages().get("");
        assertEquals(7L, stage.getStageId().longValue());
        assertEquals(line.getNum(), stage.getProductLineId());
    }
}
