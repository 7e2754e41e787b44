/* Stand-in for the CRM's global customer list (outside code): every customer of the business in the CRM store, a page at a time, with the CRM's list columns. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalCustomerReq;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalCustomerResp;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchReq;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchResp;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchResultDto;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmGlobalCustomerService {

    @Autowired
    private CrmCustomerStore store;

    public CrmGlobalCustomerResp tHead(CrmGlobalCustomerReq req) {
        CrmGlobalCustomerResp resp = new CrmGlobalCustomerResp();
        resp.setTHeadCelDtos(CrmCustomerStore.columns());
        return resp;
    }

    public CrmGlobalSearchResp list(CrmGlobalSearchReq req) {
        List<CrmCustomerStore.Customer> all = store.find(req.getBizId(), req.getProductLineId(), c -> true);
        CrmGlobalSearchResp resp = new CrmGlobalSearchResp();
        PageDto page = new PageDto();
        resp.setCrmGlobalSearchResultDto(CrmCustomerStore.page(all, req.getPageDto(), page).stream().map(c -> {
            CrmGlobalSearchResultDto dto = new CrmGlobalSearchResultDto();
            BeanUtils.copyProperties(c.getInfo(), dto);
            return dto;
        }).collect(Collectors.toList()));
        resp.setPageDto(page);
        return resp;
    }

    /** Stub-only, standing for the CRM's own screens: adds a customer of the business, owned by that member. */
    public void addCustomer(Long bizId, String productLineNum, Long ownerUserId, CrmGlobalSearchResultDto customer) {
        store.add(bizId, productLineNum, ownerUserId, customer);
    }
}
