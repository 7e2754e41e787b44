/* Stand-in for the pay service's pay-configuration service (outside code): each corp's default pay group in memory; a corp has none until a test's own call sets one. */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.PayConfigBaseReq;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class ScrmPayConfigService {

    private final Map<String, String> defaultGroupKeys = new ConcurrentHashMap<>();

    /** The corp's default pay group key, or null when it has none. */
    public String getDefaultGroupKey(PayConfigBaseReq req) {
        return req.getCorpId() == null ? null : defaultGroupKeys.get(req.getCorpId());
    }

    /** Stub-only, standing for the pay configuration screens: sets the corp's default pay group. */
    public void setDefaultGroupKey(String corpId, String groupKey) {
        defaultGroupKeys.put(corpId, groupKey);
    }
}
