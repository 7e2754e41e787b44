/* Stand-in for the official-account SDK's channel QR codes (outside code): no channel code exists here, so no scan is taken. */
package cn.mirevo.scrm.weixin.channel.service;

import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import org.springframework.stereotype.Service;

@Service
public class ChannelQrcodeService {

    public boolean onScan(OfficialAccount account, String openId, String sceneKey, boolean subscribe) {
        return false;
    }
}
