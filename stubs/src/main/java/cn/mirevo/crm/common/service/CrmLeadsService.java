/* Stand-in for the CRM's lead service (outside code): keeps each corp's leads in memory and finds them by mobile. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class CrmLeadsService {

    /** corpId to its leads, in the order added. */
    private final Map<String, List<CrmLeadsInfoResp>> leads = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

    /** True when the corp has a lead whose first or second mobile is the given one. */
    public boolean exists(CrmLeadsInfoReq req) {
        return !find(req.getCorpId(), Collections.singleton(req.getMobile())).isEmpty();
    }

    /** The corp's leads whose first or second mobile is one of the given ones. */
    public List<CrmLeadsInfoResp> getLeadsList(CrmLeadsInfoReq req) {
        return find(req.getCorpId(), req.getMobiles() == null ? Collections.emptyList() : req.getMobiles());
    }

    public CrmLeadsInfoResp addLeads(CrmLeadsReq req) {
        if (req.getCorpId() == null || req.getMobile() == null || req.getMobile().trim().isEmpty()) {
            throw new IllegalArgumentException("corpId and mobile are required");
        }
        CrmLeadsInfoResp lead = new CrmLeadsInfoResp();
        lead.setNum("L" + seq.incrementAndGet());
        lead.setName(req.getName());
        lead.setMobile(req.getMobile());
        leads.computeIfAbsent(req.getCorpId(), k -> new CopyOnWriteArrayList<>()).add(lead);
        return copy(lead);
    }

    private List<CrmLeadsInfoResp> find(String corpId, Collection<String> mobiles) {
        List<CrmLeadsInfoResp> all = corpId == null ? null : leads.get(corpId);
        if (all == null) {
            return new ArrayList<>();
        }
        return all.stream().filter(l -> mobiles.contains(l.getMobile()) || (l.getMobile1() != null && mobiles.contains(l.getMobile1())))
                .map(CrmLeadsService::copy).collect(Collectors.toList());
    }

    /** Answers are copies, as a remote answer would be: callers change them freely. */
    private static CrmLeadsInfoResp copy(CrmLeadsInfoResp l) {
        CrmLeadsInfoResp c = new CrmLeadsInfoResp();
        BeanUtils.copyProperties(l, c);
        return c;
    }
}
