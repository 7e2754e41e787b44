/* Stand-in for the ad service's configuration set-up (outside code): the merchants whose ad configuration was set up, in memory. */
package cn.mirevo.ad.common.service;

import cn.mirevo.ad.common.req.AdConfigInitReq;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class AdConfigInitService {

    /** bizId to the corp its ad configuration was set up for. */
    private final Map<Long, String> initialized = new ConcurrentHashMap<>();

    /** Sets up the merchant's ad configuration; a merchant set up before keeps its first set-up. */
    public void adConfigInit(AdConfigInitReq req) {
        initialized.putIfAbsent(req.getBizId(), String.valueOf(req.getCropId()));
    }

    /** Stub-only, for a test: the corp the merchant's ad configuration was set up for, or null when it was not. */
    public String initializedCorp(Long bizId) {
        return initialized.get(bizId);
    }
}
