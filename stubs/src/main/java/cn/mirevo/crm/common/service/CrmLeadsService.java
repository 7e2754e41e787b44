/* Stand-in for the CRM's lead service (outside code): keeps each corp's leads in memory and finds them by mobile. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmModMobileReq;
import cn.mirevo.crm.common.service.dto.req.LeadsStatisticsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    /** bizId/contactId of the contacts whose leads were marked followed. */
    private final Set<String> followed = ConcurrentHashMap.newKeySet();

    /** True when the corp has a lead whose first or second mobile is the given one. */
    public boolean exists(CrmLeadsInfoReq req) {
        return !find(req.getCorpId(), Collections.singleton(req.getMobile())).isEmpty();
    }

    /** The corp's leads whose first or second mobile is one of the given ones. */
    public List<CrmLeadsInfoResp> getLeadsList(CrmLeadsInfoReq req) {
        return find(req.getCorpId(), req.getMobiles() == null ? Collections.emptyList() : req.getMobiles());
    }

    /** A new lead, unless a lead of the corp already has the mobile: a mobile leads to one lead, which is answered as it is. */
    public synchronized CrmLeadsInfoResp addLeads(CrmLeadsReq req) {
        if (req.getCorpId() == null || req.getMobile() == null || req.getMobile().trim().isEmpty()) {
            throw new IllegalArgumentException("corpId and mobile are required");
        }
        List<CrmLeadsInfoResp> same = find(req.getCorpId(), Collections.singleton(req.getMobile()));
        if (!same.isEmpty()) {
            return same.get(0);
        }
        CrmLeadsInfoResp lead = new CrmLeadsInfoResp();
        lead.setId(seq.incrementAndGet());
        lead.setNum("L" + lead.getId());
        lead.setName(req.getName());
        lead.setMobile(req.getMobile());
        lead.setMobile1(req.getMobile1());
        lead.setGender(req.getGender());
        lead.setAreaId(req.getAreaId());
        lead.setBindUserCount(req.getAllocUserId() == null ? 0 : 1);
        lead.setBindingUserId(req.getAllocUserId());
        lead.setBindTime(req.getAllocUserId() == null ? null : new Date());
        leads.computeIfAbsent(req.getCorpId(), k -> new CopyOnWriteArrayList<>()).add(lead);
        return copy(lead);
    }

    public void updateLeadsToFollowed(Long bizId, String contactId) {
        followed.add(bizId + "/" + contactId);
    }

    /** The leads bound, within the period, to one of the users. */
    public List<CrmLeadsInfoResp> countLeadsByBindUserId(LeadsStatisticsReq req) {
        return leads.values().stream().flatMap(List::stream)
                .filter(l -> l.getBindingUserId() != null && req.getUserIds() != null && req.getUserIds().contains(l.getBindingUserId()))
                .filter(l -> l.getBindTime() != null
                        && (req.getBindStartTime() == null || !l.getBindTime().before(req.getBindStartTime()))
                        && (req.getBindEndTime() == null || !l.getBindTime().after(req.getBindEndTime())))
                .map(CrmLeadsService::copy).collect(Collectors.toList());
    }

    /** For tests: whether the contact's leads were marked followed. */
    public boolean isFollowed(Long bizId, String contactId) {
        return followed.contains(bizId + "/" + contactId);
    }

    /** The corp's lead with the given mobile (first or second), or null. */
    public CrmLeadsInfoResp getLeads(CrmLeadsInfoReq req) {
        return find(req.getCorpId(), Collections.singleton(req.getMobile())).stream().findFirst().orElse(null);
    }

    /**
     * Whether another lead of the corp (not the one numbered leadsNum) has the given name, or,
     * when a mobile is given, that mobile.
     */
    public boolean existMobileOrNameByLeadsNum(CrmLeadsInfoReq req) {
        List<CrmLeadsInfoResp> all = req.getCorpId() == null ? null : leads.get(req.getCorpId());
        if (all == null) {
            return false;
        }
        return all.stream().filter(l -> !l.getNum().equals(req.getLeadsNum()))
                .anyMatch(l -> (req.getName() != null && req.getName().equals(l.getName()))
                        || (req.getMobile() != null && (req.getMobile().equals(l.getMobile()) || req.getMobile().equals(l.getMobile1()))));
    }

    /** Gives the lead its new mobiles, and the name, gender and area that are given. */
    public void modMobiles(CrmModMobileReq req) {
        List<CrmLeadsInfoResp> all = req.getCorpId() == null ? null : leads.get(req.getCorpId());
        CrmLeadsInfoResp lead = all == null ? null
                : all.stream().filter(l -> l.getNum().equals(req.getLeadsNum())).findFirst().orElse(null);
        if (lead == null) {
            throw new IllegalArgumentException("unknown lead " + req.getLeadsNum());
        }
        synchronized (lead) {
            lead.setMobile(req.getMobile());
            lead.setMobile1(req.getMobile1());
            if (req.getName() != null) {
                lead.setName(req.getName());
            }
            if (req.getGender() != null) {
                lead.setGender(req.getGender());
            }
            if (req.getAreaId() != null) {
                lead.setAreaId(req.getAreaId());
            }
        }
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
