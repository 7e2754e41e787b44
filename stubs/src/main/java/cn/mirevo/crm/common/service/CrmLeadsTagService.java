/* Stand-in for the CRM's lead-tag service (outside code): keeps the tags the program last synced for each member and customer, in memory. */
package cn.mirevo.crm.common.service;

import com.syrizo.scrm.common.dto.WeworkTagMsg;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class CrmLeadsTagService {

    /** corpId/contactId/weworkUserId to the tag ids synced last. */
    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();

    /** The message's tags replace those synced before for the same corp, customer and member. */
    public void updateTagsFromScrm(WeworkTagMsg msg) {
        if (msg.getCorpId() == null || msg.getContactId() == null) {
            throw new IllegalArgumentException("corpId and contactId are required");
        }
        tags.put(msg.getCorpId() + "/" + msg.getContactId() + "/" + msg.getWeworkUserId(),
                msg.getTagIds() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(msg.getTagIds()));
    }
}
