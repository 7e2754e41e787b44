/* Stand-in for the link service's message API (outside code): takes batch pushes for members' phone clients and keeps them in memory, each message under a request id of its own, until their task is cancelled; a push past its deadline or without target or messages is refused. */
package cn.mirevo.link.service;

import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.common_dto.dto.ResponseCodeType;
import cn.mirevo.link.service.push.request.BatchPushMessageReq;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service("linkMessageService")
public class MessageService {

    /** request id to the push it belongs to, as handed to the phone clients. */
    private final Map<String, BatchPushMessageReq> pushed = new ConcurrentHashMap<>();

    /**
     * Queues the push; the answer's data holds one answer per message (a notice counts as one, first), each with its
     * request id.
     */
    public BaseResponse<List<BaseResponse>> batchPush(BatchPushMessageReq req) {
        int count = (req.getList() == null ? 0 : req.getList().size()) + (req.getNotice() == null ? 0 : 1);
        if (req.getWeworkId() == null || req.getTargetId() == null || count == 0) {
            return refuse(ResponseCodeType.REQUEST_PARAM_NOT_INVALID);
        }
        if (req.getDeadline() != null && req.getDeadline().before(new Date())) {
            return refuse(ResponseCodeType.EXPIRE);
        }
        List<BaseResponse> answers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String requestId = UUID.randomUUID().toString();
            pushed.put(requestId, req);
            BaseResponse<Void> answer = BaseResponse.of(ResponseCodeType.SUCCESS, null);
            answer.setRequestId(requestId);
            answers.add(answer);
        }
        return BaseResponse.of(ResponseCodeType.SUCCESS, answers);
    }

    private static <T> BaseResponse<T> refuse(ResponseCodeType type) {
        BaseResponse<T> resp = BaseResponse.of(type, null);
        resp.setMsg(type.getDesc());
        return resp;
    }

    /** Drops the pushes of a task (the link side's cancel); answers how many messages were dropped. */
    int cancelTask(Long taskId) {
        int[] count = {0};
        pushed.entrySet().removeIf(e -> {
            boolean of = taskId != null && taskId.equals(e.getValue().getTaskId());
            count[0] += of ? 1 : 0;
            return of;
        });
        return count[0];
    }
}
