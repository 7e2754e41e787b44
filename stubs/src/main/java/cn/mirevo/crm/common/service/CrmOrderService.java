/* Stand-in for the CRM's order service (outside code): an order makes a lead for its mobile in the lead store (bound to the order's member) and is kept with the lead's number, in memory. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmOrderReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmOrderService {

    /** lead number to the orders that came with it. */
    private final Map<String, List<CrmOrderReq>> orders = new ConcurrentHashMap<>();

    @Autowired
    private CrmLeadsService leadsService;

    /** Adds the order's lead (or finds the corp's lead with that mobile) and files the order under it. */
    public void addLeadsByOrder(CrmOrderReq req) {
        CrmLeadsReq leadsReq = new CrmLeadsReq();
        leadsReq.setBizId(req.getBizId());
        leadsReq.setCorpId(req.getCorpId());
        leadsReq.setMobile(req.getMobile());
        leadsReq.setName(req.getName());
        leadsReq.setSourceType(req.getSource());
        leadsReq.setChannelId(req.getChannelId());
        leadsReq.setAllocUserId(req.getUserId());
        CrmLeadsInfoResp lead = leadsService.addLeads(leadsReq);
        orders.computeIfAbsent(lead.getNum(), k -> new CopyOnWriteArrayList<>()).add(req);
    }

    /** Stub-only, standing for the CRM screens: the orders filed under the lead. */
    public List<CrmOrderReq> getOrdersByLeadsNum(String leadsNum) {
        return orders.getOrDefault(leadsNum, new CopyOnWriteArrayList<>());
    }
}
