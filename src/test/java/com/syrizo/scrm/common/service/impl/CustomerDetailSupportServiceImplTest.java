/*
 * Integration tests that seed a CRM lead and a customer-centre detail for a mobile. They then ask
 * CustomerDetailSupportService to fill in the lead number, customer number and customer name,
 * either into new ScrmLeadsDto rows or into rows the caller supplies. The second test covers a
 * business without a CRM package and a CRM business given a row of the wrong type.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.CustomerDetailSupportService;
import com.syrizo.scrm.common.service.dto.ScrmLeadsDto;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** CustomerDetailSupportServiceImpl fills in CRM leads and customer-centre names for phones of CRM businesses. */
@SpringBootTest(classes = Main.class)
class CustomerDetailSupportServiceImplTest {
    @Autowired CustomerDetailSupportService customerDetailSupportService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired CrmLeadsService crmLeadsService;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CcCustomerDetailService ccCustomerDetailService;

    /** A lead for the mobile in the CRM, and a customer with that name in the customer centre. */
    CrmLeadsInfoResp leadAndCustomer(BusinessCustomer b, String mobile, String name) {
        CrmLeadsReq lead = new CrmLeadsReq();
        lead.setCorpId(b.getCorpId());
        lead.setMobile(mobile);
        lead.setName("lead " + name);
        CustomerDetailReq detail = new CustomerDetailReq();
        detail.setBizId(b.getId());
        // The customer number comes from the number service by mobile, so the detail is attached
        // to the same number the service under test later reports.
        detail.setCustomerNum(ccCustomerNumService.getCustomerNumByMobile(b.getId(), mobile));
        detail.setName(name);
        ccCustomerDetailService.add(detail);
        // Returns the created lead so the tests can compare its num with what the service fills
        // in.
        return crmLeadsService.addLeads(lead);
    }

    @Test
    void leadsAndNamesForPhones() {
        BusinessCustomer b = CustomerCenterServiceImplTest.biz(businessCustomerMapper, packageMapper, true);
        String m1 = CustomerCenterServiceImplTest.mobile();
        String m2 = CustomerCenterServiceImplTest.mobile();
        CrmLeadsInfoResp lead = leadAndCustomer(b, m1, "Han Meimei");

        // One row comes back for each phone, in input order. m2 has no lead, so its second row has
        // a null lead number.
        List<ScrmLeadsDto> dtos = customerDetailSupportService.leadsDtoList(b.getId(), Arrays.asList(m1, m2));
        assertEquals(m1, dtos.get(0).getPhone());
        assertEquals(lead.getNum(), dtos.get(0).getLeadsNum());
        assertEquals(ccCustomerNumService.getCustomerNumByMobile(b.getId(), m1), dtos.get(0).getCustomerNum());
        assertEquals("Han Meimei", dtos.get(0).getCrmCustomerName());
        assertNull(dtos.get(1).getLeadsNum());

        // Rows of a subclass: the fields are set on the ScrmLeadsDto part and the phone is cleared.
        ScrmLeadsDto row = new ScrmLeadsDto() { };
        row.setPhone(m1);
        customerDetailSupportService.setCustomerDetailParams(b.getId(), Collections.singletonList(m1), Collections.singletonList(row));
        // The phone is set to an empty string, not null.
        assertEquals("", row.getPhone());
        assertEquals(lead.getNum(), row.getLeadsNum());
        assertEquals("Han Meimei", row.getCrmCustomerName());
    }

    @Test
    void closedCrmAndRowsWithoutTheFields() {
        BusinessCustomer plain = CustomerCenterServiceImplTest.biz(businessCustomerMapper, packageMapper, false);
        String m = CustomerCenterServiceImplTest.mobile();
        // Without a CRM package no rows come back, and the supplied row keeps its phone.
        assertTrue(customerDetailSupportService.leadsDtoList(plain.getId(), Collections.singletonList(m)).isEmpty());
        ScrmLeadsDto row = new ScrmLeadsDto();
        row.setPhone(m);
        customerDetailSupportService.setCustomerDetailParams(plain.getId(), Collections.singletonList(m), Collections.singletonList(row));
        assertEquals(m, row.getPhone());

        BusinessCustomer crm = CustomerCenterServiceImplTest.biz(businessCustomerMapper, packageMapper, true);
        // The same call for a CRM business fails with BusinessException when a row is a String
        // instead of a ScrmLeadsDto.
        assertThrows(BusinessException.class, () -> customerDetailSupportService.setCustomerDetailParams(crm.getId(),
                Collections.singletonList(m), Collections.singletonList("not a leads row")));
    }
}
