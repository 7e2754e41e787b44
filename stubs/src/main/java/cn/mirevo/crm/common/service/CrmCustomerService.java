/* Stand-in for the CRM's customer service (outside code): the big screen's map of the business's leads by area, counted from CrmLeadsService, and the customers whose leads lie in given pools (5 bound to a member, 6 not bound, 7 whose contact was followed up). */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmGroupSendFilterQuery;
import cn.mirevo.crm.common.service.dto.req.CustomerAreaReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsStatisticsResp;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmCustomerService {

    @Autowired
    private CrmLeadsService leadsService;

    @Autowired
    private CcCustomerNumService customerNumService;

    /** The business's leads entered in the period (only the given customers, when some are), by area. */
    public List<CrmLeadsStatisticsResp> getLeadsAreaStatistics(CustomerAreaReq req) {
        List<CrmLeadsInfoResp> leads = leadsService.entered(req.getBizId(), req.getStartTime(), req.getEndTime()).stream()
                .filter(l -> req.getCustomerNums() == null || req.getCustomerNums().contains(l.getCustomerNum()))
                .collect(Collectors.toList());
        Map<String, List<CrmLeadsInfoResp>> byArea = new LinkedHashMap<>();
        leads.forEach(l -> byArea.computeIfAbsent(l.getAreaId() == null ? "" : l.getAreaId(), k -> new ArrayList<>()).add(l));
        return byArea.entrySet().stream().map(e -> {
            long count = e.getValue().size();
            long wechat = e.getValue().stream().filter(l -> leadsService.isContact(req.getBizId(), l)).count();
            CrmLeadsStatisticsResp resp = new CrmLeadsStatisticsResp();
            resp.setBizId(req.getBizId());
            resp.setAreaCode(e.getKey());
            resp.setAreaName(e.getKey());
            resp.setCustomerCount(count);
            resp.setAddWechatCount(wechat);
            resp.setAddWechatRate((double) wechat / count);
            resp.setTotalRate((double) count / leads.size());
            return resp;
        }).collect(Collectors.toList());
    }

    /** The given customers that have a lead of the business in one of the pools asked for. */
    public Set<String> filterCustomerNumByLeadsTypes(CrmGroupSendFilterQuery query) {
        Set<String> result = new LinkedHashSet<>();
        if (query.getCustomerNums() == null || query.getLeadsTypes() == null) {
            return result;
        }
        for (CrmLeadsInfoResp lead : leadsService.entered(query.getBizId(), null, null)) {
            String num = lead.getCustomerNum();
            if (num == null || !query.getCustomerNums().contains(num)) {
                continue;
            }
            boolean match = (query.getLeadsTypes().contains(5) && lead.getBindingUserId() != null)
                    || (query.getLeadsTypes().contains(6) && lead.getBindingUserId() == null)
                    || (query.getLeadsTypes().contains(7) && isFollowed(query.getBizId(), num));
            if (match) {
                result.add(num);
            }
        }
        return result;
    }

    private boolean isFollowed(Long bizId, String customerNum) {
        String contactId = customerNumService.getWeworkContactId(bizId, customerNum);
        return contactId != null && leadsService.isFollowed(bizId, contactId);
    }
}
