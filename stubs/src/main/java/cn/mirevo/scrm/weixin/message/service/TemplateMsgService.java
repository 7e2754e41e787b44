/* Stand-in for the official-account SDK's template messages (outside code): keeps each template send's status in memory. */
package cn.mirevo.scrm.weixin.message.service;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.job.TemplateSendJobFinishEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class TemplateMsgService {
    private final Map<Long, String> status = new ConcurrentHashMap<>();

    public void onTemplateSendJobFinish(TemplateSendJobFinishEvent event) {
        if (event.getMsgId() != null) {
            status.put(event.getMsgId(), String.valueOf(event.getStatus()));
        }
    }
}
