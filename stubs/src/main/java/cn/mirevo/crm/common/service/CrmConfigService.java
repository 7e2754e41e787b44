/* Stand-in for the CRM's configuration service (outside code): a corp's lead settings, a business's order-amount setting and each product line's enabled lead fields, kept in memory; none is set unless the CRM sets it, so each answers its default (off, none). */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.resp.CrmLeadsConfigResp;
import cn.mirevo.crm.common.service.dto.resp.OrderAmountConfResp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class CrmConfigService {

    /** corpId (and product line) to whether lead names must be unique. */
    private final Map<String, Boolean> noRepeat = new ConcurrentHashMap<>();
    /** bizId to its order-amount setting. */
    private final Map<Long, OrderAmountConfResp> orderAmountConfs = new ConcurrentHashMap<>();

    /** bizId/productLineId to the lead fields enabled in the product line, in column order. */
    private final Map<String, List<CrmLeadsConfigResp>> businessFields = new ConcurrentHashMap<>();

    /** The CRM's side: enables a lead field (a business field p1 ... p20, or a fixed one such as market_user_id) in the product line. */
    public void addBusinessField(Long bizId, Long productLineId, CrmLeadsConfigResp field) {
        businessFields.computeIfAbsent(bizId + "/" + productLineId, k -> new CopyOnWriteArrayList<>()).add(field);
    }

    /** The lead fields enabled in the business's product line, in column order; empty when none. */
    public List<CrmLeadsConfigResp> getAllEnabledBusinessField(Long bizId, Long productLineId) {
        return businessFields.getOrDefault(bizId + "/" + productLineId, Collections.emptyList()).stream().map(f -> {
            CrmLeadsConfigResp copy = new CrmLeadsConfigResp();
            BeanUtils.copyProperties(f, copy);
            return copy;
        }).collect(Collectors.toList());
    }

    /** Whether the corp (in the product line, when one is given) refuses two leads with the same name. */
    public boolean openNoRepeat(String corpId, String productLineNum) {
        return noRepeat.getOrDefault(corpId + "/" + (productLineNum == null ? "" : productLineNum), false);
    }

    /** The business's order-amount setting, or null when it has none. */
    public OrderAmountConfResp getOrderAmountConf(Long bizId) {
        return bizId == null ? null : orderAmountConfs.get(bizId);
    }
}
