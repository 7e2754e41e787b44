/* Stand-in for the official-account SDK's message store (outside code): keeps the fans' messages in memory by msgId. */
package cn.mirevo.scrm.weixin.message.service;

import com.syrizo.scrm.dal.official.base.entity.OfficialAccountMessage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class MessageService {
    private final Map<Long, OfficialAccountMessage> messages = new ConcurrentHashMap<>();

    public boolean msgExist(Long msgId) {
        return msgId != null && messages.containsKey(msgId);
    }

    public void saveMsg(OfficialAccountMessage message) {
        if (message.getMsgId() != null) {
            messages.put(message.getMsgId(), message);
        }
    }
}
