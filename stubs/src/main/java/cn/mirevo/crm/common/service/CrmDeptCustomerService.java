/* Stand-in for the CRM's department customer list (outside code): the business's customers in the CRM store owned by the asking member (the stand-in knows no departments, so a member's department is the member), a page at a time. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptCustomerReq;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptCustomerResp;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptSearchReq;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptSearchResp;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptSearchResultDto;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmDeptCustomerService {

    @Autowired
    private CrmCustomerStore store;

    public CrmDeptCustomerResp tHead(CrmDeptCustomerReq req) {
        CrmDeptCustomerResp resp = new CrmDeptCustomerResp();
        resp.setTHeadCelDtos(CrmCustomerStore.columns());
        return resp;
    }

    public CrmDeptSearchResp list(CrmDeptSearchReq req) {
        List<CrmCustomerStore.Customer> all = store.find(req.getBizId(), req.getProductLineId(),
                c -> Objects.equals(c.getOwnerUserId(), req.getUserIdLong()));
        CrmDeptSearchResp resp = new CrmDeptSearchResp();
        PageDto page = new PageDto();
        resp.setCrmDeptSearchResultDto(CrmCustomerStore.page(all, req.getPageDto(), page).stream().map(c -> {
            CrmDeptSearchResultDto dto = new CrmDeptSearchResultDto();
            BeanUtils.copyProperties(c.getInfo(), dto);
            return dto;
        }).collect(Collectors.toList()));
        resp.setPageDto(page);
        return resp;
    }
}
