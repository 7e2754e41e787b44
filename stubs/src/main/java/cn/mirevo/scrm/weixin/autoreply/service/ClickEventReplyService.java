/* Stand-in for the official-account SDK's menu-click reply (outside code): no click reply is configured here. */
package cn.mirevo.scrm.weixin.autoreply.service;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.menu.ClickEvent;
import org.springframework.stereotype.Service;

@Service
public class ClickEventReplyService {

    public boolean onClick(ClickEvent event) {
        return false;
    }
}
