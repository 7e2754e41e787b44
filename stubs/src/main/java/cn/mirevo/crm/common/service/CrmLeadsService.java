/* Stand-in for the CRM's lead service (outside code): keeps each corp's leads in memory, finds them by mobile, changes them, and counts them for the big screen (contacts from the customer centre, orders from its order store). */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.ChannelDataReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmModMobileReq;
import cn.mirevo.crm.common.service.dto.req.LeadsStatisticsReq;
import cn.mirevo.crm.common.service.dto.req.MobileCustomerDataReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import cn.mirevo.crm.common.service.dto.resp.LeadsChannelDataResp;
import cn.mirevo.crm.common.service.dto.resp.MobileCustomerDataResp;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerOrderStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmLeadsService {

    /** corpId to its leads, in the order added. */
    private final Map<String, List<CrmLeadsInfoResp>> leads = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());
    /** bizId/contactId of the contacts whose leads were marked followed. */
    private final Set<String> followed = ConcurrentHashMap.newKeySet();

    @Autowired
    private CrmProductLineService productLineService;
    @Autowired
    private CcCustomerNumService customerNumService;
    @Autowired
    private CustomerOrderStore orderStore;

    /** True when the corp has a lead whose first or second mobile is the given one. */
    public boolean exists(CrmLeadsInfoReq req) {
        return !find(req.getCorpId(), Collections.singleton(req.getMobile())).isEmpty();
    }

    /** The corp's leads whose first or second mobile is one of the given ones. */
    public List<CrmLeadsInfoResp> getLeadsList(CrmLeadsInfoReq req) {
        return find(req.getCorpId(), req.getMobiles() == null ? Collections.emptyList() : req.getMobiles());
    }

    /**
     * The leads bound to a user whose first or second mobile is the given one or one of the given ones, within the corp when
     * it is given, and the business when it is given.
     */
    public List<CrmLeadsInfoResp> queryBindInfoByMobile(CrmLeadsInfoReq req) {
        Set<String> mobiles = ConcurrentHashMap.newKeySet();
        if (req.getMobiles() != null) {
            req.getMobiles().stream().filter(Objects::nonNull).forEach(mobiles::add);
        }
        if (req.getMobile() != null) {
            mobiles.add(req.getMobile());
        }
        return leads.entrySet().stream().filter(e -> req.getCorpId() == null || req.getCorpId().equals(e.getKey()))
                .flatMap(e -> e.getValue().stream())
                .filter(l -> l.getBindingUserId() != null && (req.getBizId() == null || Objects.equals(req.getBizId(), l.getBizId()))
                        && (mobiles.contains(l.getMobile()) || (l.getMobile1() != null && mobiles.contains(l.getMobile1()))))
                .map(CrmLeadsService::copy).collect(Collectors.toList());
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
        lead.setBizId(req.getBizId());
        lead.setChannelId(req.getChannelId());
        lead.setMarketUserId(req.getMarketUserId());
        lead.setStageId(req.getStageId());
        lead.setCreateTime(new Date());
        lead.setFields(new ConcurrentHashMap<>());
        setFields(lead, req);
        if (req.getBizId() != null) {
            CrmProductLineResp line = req.getProductLineId() == null ? null : productLineService.getById(req.getBizId(), req.getProductLineId());
            lead.setProductLineNum(line == null ? null : line.getNum());
            lead.setCustomerNum(customerNumService.getCustomerNumByMobile(req.getBizId(), req.getMobile()));
        }
        leads.computeIfAbsent(req.getCorpId(), k -> new CopyOnWriteArrayList<>()).add(lead);
        return copy(lead);
    }

    /** Changes the lead (by id): the name, bound user, marketing user, channel, stage and business fields that are given. */
    public void modLeadsAndAllocateAllInfo(CrmLeadsReq req) {
        CrmLeadsInfoResp lead = leads.values().stream().flatMap(List::stream)
                .filter(l -> Objects.equals(l.getId(), req.getLeadId())).findFirst().orElse(null);
        if (lead == null) {
            throw new IllegalArgumentException("unknown lead " + req.getLeadId());
        }
        synchronized (lead) {
            if (req.getName() != null && !req.getName().trim().isEmpty()) {
                lead.setName(req.getName());
            }
            if (req.getAllocUserId() != null) {
                lead.setBindingUserId(req.getAllocUserId());
                lead.setBindUserCount(1);
                lead.setBindTime(new Date());
            }
            if (req.getMarketUserId() != null) {
                lead.setMarketUserId(req.getMarketUserId());
            }
            if (req.getChannelId() != null) {
                lead.setChannelId(req.getChannelId());
            }
            if (req.getStageId() != null) {
                lead.setStageId(req.getStageId());
            }
            setFields(lead, req);
        }
    }

    /** Changes the given (non-empty) fields of the corp's lead with that mobile; nothing when it has none. */
    public void modLeadsByNotEmptyField(CrmLeadsReq req) {
        List<CrmLeadsInfoResp> same = find(req.getCorpId(), Collections.singleton(req.getMobile()));
        if (same.isEmpty()) {
            return;
        }
        CrmLeadsReq mod = new CrmLeadsReq();
        BeanUtils.copyProperties(req, mod);
        mod.setLeadId(same.get(0).getId());
        modLeadsAndAllocateAllInfo(mod);
    }

    /** The business's leads entered in the period, and how many of them are WeChat Work contacts. */
    public MobileCustomerDataResp getMobileCustomerDataByTime(MobileCustomerDataReq req) {
        List<CrmLeadsInfoResp> list = entered(req.getBizId(), req.getStartTime(), req.getEndTime());
        MobileCustomerDataResp resp = new MobileCustomerDataResp();
        resp.setNewAddCount((long) list.size());
        resp.setAddWeworkCount(list.stream().filter(l -> isContact(req.getBizId(), l)).count());
        return resp;
    }

    /** For each channel asked for, its leads entered in the period: bound to a member, WeChat Work contacts, their orders. */
    public List<LeadsChannelDataResp> getChannelData(ChannelDataReq req) {
        List<CrmLeadsInfoResp> list = entered(req.getBizId(), req.getStartTime(), req.getEndTime());
        List<LeadsChannelDataResp> result = new ArrayList<>();
        for (Long channelId : req.getChannelIds() == null ? Collections.<Long>emptyList() : req.getChannelIds()) {
            List<CrmLeadsInfoResp> of = list.stream().filter(l -> Objects.equals(l.getChannelId(), channelId)).collect(Collectors.toList());
            LeadsChannelDataResp data = new LeadsChannelDataResp();
            data.setChannelId(channelId);
            data.setLeadsCount((long) of.size());
            data.setFollowCount(of.stream().filter(l -> l.getBindingUserId() != null).count());
            data.setAddWeworkCount(of.stream().filter(l -> isContact(req.getBizId(), l)).count());
            data.setContractCount(of.stream().mapToLong(l -> orderStore.find(o -> Objects.equals(o.getBizId(), req.getBizId())
                    && o.getReq().getCustomerMobile() != null
                    && (o.getReq().getCustomerMobile().equals(l.getMobile()) || o.getReq().getCustomerMobile().equals(l.getMobile1())))
                    .size()).sum());
            result.add(data);
        }
        return result;
    }

    /** The business's leads entered in the period (open ends when null). */
    List<CrmLeadsInfoResp> entered(Long bizId, Date start, Date end) {
        return leads.values().stream().flatMap(List::stream).filter(l -> Objects.equals(l.getBizId(), bizId)
                && (start == null || !l.getCreateTime().before(start)) && (end == null || !l.getCreateTime().after(end)))
                .collect(Collectors.toList());
    }

    /** Whether one of the lead's mobiles leads to a WeChat Work contact in the customer centre. */
    boolean isContact(Long bizId, CrmLeadsInfoResp lead) {
        List<String> mobiles = new ArrayList<>();
        if (lead.getMobile() != null) {
            mobiles.add(lead.getMobile());
        }
        if (lead.getMobile1() != null) {
            mobiles.add(lead.getMobile1());
        }
        return !customerNumService.batchGetContactIdByMobile(bizId, mobiles).isEmpty();
    }

    /** The business fields p1 ... p20 the request gives. */
    private static void setFields(CrmLeadsInfoResp lead, CrmLeadsReq req) {
        BeanWrapper wrapper = new BeanWrapperImpl(req);
        for (int i = 1; i <= 20; i++) {
            Object value = wrapper.getPropertyValue("p" + i);
            if (value != null) {
                lead.getFields().put("p" + i, value.toString());
            }
        }
    }

    /**
     * Where each of the leads (by number) was allocated: the id of the user it is bound to, or "未分配"; unknown numbers are
     * left out. The product line only narrows the leads that carry one.
     */
    public Map<String, String> getAllocTarget(Long bizId, String productLineNum, Collection<String> leadsNums) {
        Map<String, String> result = new HashMap<>();
        leads.values().stream().flatMap(List::stream)
                .filter(l -> leadsNums.contains(l.getNum()) && (l.getBizId() == null || Objects.equals(l.getBizId(), bizId))
                        && (productLineNum == null || l.getProductLineNum() == null || productLineNum.equals(l.getProductLineNum())))
                .forEach(l -> result.put(l.getNum(), l.getBindingUserId() == null ? "未分配" : String.valueOf(l.getBindingUserId())));
        return result;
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
        c.setFields(l.getFields() == null ? null : new HashMap<>(l.getFields()));
        return c;
    }
}
