/* Stand-in for the CRM's lead-tag service (outside code): keeps the tags the program last synced for each member and customer, and each lead's tags, in memory. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import cn.mirevo.crm.common.service.dto.resp.LeadsTagResp;
import com.syrizo.scrm.common.dto.WeworkTagMsg;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class CrmLeadsTagService {

    /** corpId/contactId/weworkUserId to the tag ids synced last. */
    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();

    /** lead id to its tag ids. */
    private final Map<Long, Set<String>> leadTags = new ConcurrentHashMap<>();

    /** bizId/mobile to the tag ids added to the lead of that mobile. */
    private final Map<String, Set<String>> mobileTags = new ConcurrentHashMap<>();

    /** The lead's tags (none until saveTag sets some). */
    public LeadsTagResp queryLeadsTag(CrmLeadsTagReq req) {
        LeadsTagResp resp = new LeadsTagResp();
        resp.setLeadsId(req.getLeadsId());
        resp.setTagIds(new ArrayList<>(leadTags.getOrDefault(req.getLeadsId(), Collections.emptySet())));
        return resp;
    }

    /** The given tags become the lead's tags. */
    public void saveTag(CrmLeadsTagReq req) {
        if (req.getLeadsId() == null) {
            throw new IllegalArgumentException("leadsId is required");
        }
        leadTags.put(req.getLeadsId(), req.getTags() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(req.getTags()));
    }

    /** Adds the tags to the lead of the merchant's mobile, beside those it has. */
    public void add(CrmLeadsTagReq req) {
        if (req.getBizId() == null || req.getMobile() == null || req.getMobile().isEmpty()) {
            throw new IllegalArgumentException("bizId and mobile are required");
        }
        Set<String> set = mobileTags.computeIfAbsent(req.getBizId() + "/" + req.getMobile(),
                k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        if (req.getTags() != null) {
            set.addAll(req.getTags());
        }
    }

    /** Stub-only, for a test: the tags added to the lead of the merchant's mobile. */
    public Set<String> mobileTags(Long bizId, String mobile) {
        return mobileTags.getOrDefault(bizId + "/" + mobile, Collections.emptySet());
    }

    /** The message's tags replace those synced before for the same corp, customer and member. */
    public void updateTagsFromScrm(WeworkTagMsg msg) {
        if (msg.getCorpId() == null || msg.getContactId() == null) {
            throw new IllegalArgumentException("corpId and contactId are required");
        }
        tags.put(msg.getCorpId() + "/" + msg.getContactId() + "/" + msg.getWeworkUserId(),
                msg.getTagIds() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(msg.getTagIds()));
    }
}
