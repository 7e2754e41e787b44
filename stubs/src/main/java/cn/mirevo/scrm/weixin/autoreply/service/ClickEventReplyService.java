/* Stand-in for the official-account SDK's menu-click reply (outside code): a rule whose key is the menu key replies to the fan who clicked (AutoReplyRules). */
package cn.mirevo.scrm.weixin.autoreply.service;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.menu.ClickEvent;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClickEventReplyService extends AutoReplyRules {
    @Autowired
    private OfficialAccountMapper officialAccountMapper;

    public boolean onClick(ClickEvent event) {
        OfficialAccount account = officialAccountMapper.getByUserName(event.getToUserName());
        return account != null && reply(account.getAppId(), event.getFromUserName(), key -> key.equals(event.getEventKey()));
    }
}
