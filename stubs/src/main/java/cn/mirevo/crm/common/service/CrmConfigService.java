/* Stand-in for the CRM's configuration service (outside code): a corp's lead settings and a business's order-amount setting, kept in memory; none is set unless the CRM sets it, so each answers its default (off). */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.resp.OrderAmountConfResp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class CrmConfigService {

    /** corpId (and product line) to whether lead names must be unique. */
    private final Map<String, Boolean> noRepeat = new ConcurrentHashMap<>();
    /** bizId to its order-amount setting. */
    private final Map<Long, OrderAmountConfResp> orderAmountConfs = new ConcurrentHashMap<>();

    /** Whether the corp (in the product line, when one is given) refuses two leads with the same name. */
    public boolean openNoRepeat(String corpId, String productLineNum) {
        return noRepeat.getOrDefault(corpId + "/" + (productLineNum == null ? "" : productLineNum), false);
    }

    /** The business's order-amount setting, or null when it has none. */
    public OrderAmountConfResp getOrderAmountConf(Long bizId) {
        return bizId == null ? null : orderAmountConfs.get(bizId);
    }
}
