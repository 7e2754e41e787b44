/* Stand-in for the link service's operation API (outside code): keeps in memory which members' phone clients are online, per business, and cancels a task's batch pushes not yet run (those MessageService holds). */
package cn.mirevo.link.service;

import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.common_dto.dto.ResponseCodeType;
import cn.mirevo.link.common_dto.enums.LinkOpType;
import cn.mirevo.link.service.response.WeworkStatusInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperateService {

    /** bizId + "/" + weworkId to online; a client that never reported is offline. */
    private final Map<String, Boolean> online = new ConcurrentHashMap<>();

    @Autowired
    private MessageService messageService;

    /** A member's phone client reports going on or off line (the link side's own input). */
    public void reportStatus(Long bizId, String weworkId, boolean isOnline) {
        online.put(bizId + "/" + weworkId, isOnline);
    }

    public BaseResponse<List<WeworkStatusInfo>> queryWeworksStatus(Long bizId, List<String> weworkIds) {
        List<WeworkStatusInfo> list = new ArrayList<>();
        if (weworkIds != null) {
            for (String id : weworkIds) {
                list.add(new WeworkStatusInfo(id, online.getOrDefault(bizId + "/" + id, false)));
            }
        }
        return BaseResponse.of(ResponseCodeType.SUCCESS, list);
    }

    /** Cancels the task's batch pushes not yet run; a task with none is unknown here (REQUEST_PARAM_NOT_INVALID). */
    public BaseResponse<Void> cancelTask(Long taskId, LinkOpType type) {
        if (type != LinkOpType.BATCHPUSH || messageService.cancelTask(taskId) == 0) {
            return BaseResponse.of(ResponseCodeType.REQUEST_PARAM_NOT_INVALID, null);
        }
        return BaseResponse.of(ResponseCodeType.SUCCESS, null);
    }
}
