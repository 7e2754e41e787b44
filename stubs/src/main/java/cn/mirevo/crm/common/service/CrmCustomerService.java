/* Stand-in for the CRM's customer service (outside code): the big screen's map of the business's leads by area, counted from CrmLeadsService. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CustomerAreaReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsStatisticsResp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmCustomerService {

    @Autowired
    private CrmLeadsService leadsService;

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
}
