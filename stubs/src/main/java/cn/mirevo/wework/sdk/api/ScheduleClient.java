/* Stand-in for the WeChat Work SDK (outside code): the schedule client, calling WeChat's oa/schedule API at qyapi.api.url with
   the corp's access token. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.api.req.AddScheduleReq;
import cn.mirevo.wework.sdk.api.req.DelScheduleReq;
import cn.mirevo.wework.sdk.entity.calendar.ScheduleAddResp;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ScheduleClient extends WeworkApiSupport {

    private static final Logger log = LoggerFactory.getLogger(ScheduleClient.class);

    private final ExecutorService asyncSender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "schedule-async-del");
        thread.setDaemon(true);
        return thread;
    });

    /** Adds a schedule to a calendar; the answer carries its schedule_id. */
    public ScheduleAddResp addSchedule(String corpId, AddScheduleReq req) {
        return postForCorp("/cgi-bin/oa/schedule/add", corpId, req, ScheduleAddResp.class);
    }

    /** Deletes the schedule in the background; a failure is only logged. */
    public void asyncDelSchedule(String corpId, DelScheduleReq req) {
        asyncSender.execute(() -> {
            try {
                postForCorp("/cgi-bin/oa/schedule/del", corpId, req, Map.class);
            } catch (Exception e) {
                log.error("asyncDelSchedule scheduleId:{} failed", req.getScheduleId(), e);
            }
        });
    }
}
