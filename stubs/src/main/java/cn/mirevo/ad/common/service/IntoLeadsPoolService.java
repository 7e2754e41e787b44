/* Stand-in for the ad service's leads pool (outside code): the channel of an ad card pool detail, kept in memory; an unknown detail has no channel. */
package cn.mirevo.ad.common.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class IntoLeadsPoolService {

    /** bizId|card pool detail num to the leads channel num. */
    private final Map<String, String> channels = new ConcurrentHashMap<>();

    public void setLeadsChannelNum(Long bizId, String cardPoolDetailNum, String channelNum) {
        channels.put(bizId + "|" + cardPoolDetailNum, channelNum);
    }

    /** The leads channel num of a card pool detail, null when the ad service has none. */
    public String getLeadsChannelNumByCardPoolDetailNum(Long bizId, String cardPoolDetailNum) {
        return channels.get(bizId + "|" + cardPoolDetailNum);
    }
}
