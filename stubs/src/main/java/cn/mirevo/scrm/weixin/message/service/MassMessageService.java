/* Stand-in for the official-account SDK's mass messages (outside code): keeps each finished job's report in memory. */
package cn.mirevo.scrm.weixin.message.service;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.job.MassSendJobFinishEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class MassMessageService {
    private final Map<Long, MassSendJobFinishEvent> finished = new ConcurrentHashMap<>();

    public void massMessageEventCallback(MassSendJobFinishEvent event) {
        if (event.getMsgId() != null) {
            finished.put(event.getMsgId(), event);
        }
    }
}
