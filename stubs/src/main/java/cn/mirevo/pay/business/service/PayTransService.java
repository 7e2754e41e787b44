/* Stand-in for the pay service's transaction service (outside code): each corp's online-bank transactions in memory. Nothing is paid here: a corp has no transactions until a test's own call adds one. */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.WsTransRecordListReq;
import cn.mirevo.pay.business.dto.request.WsTransRecordListResp;
import com.syrizo.common.utils.ApiResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class PayTransService {

    private final Map<String, List<WsTransRecordListResp>> records = new ConcurrentHashMap<>();

    /** Code 0 and, as data, the corp's transactions in the order made: one page, or all when no page is given. */
    public ApiResult getWsTransRecordList(WsTransRecordListReq req) {
        List<WsTransRecordListResp> all = records.getOrDefault(req.getCorpId(), new ArrayList<>());
        int from = 0;
        int to = all.size();
        if (req.getPageDto() != null) {
            from = Math.min(req.getPageDto().getOffset(), all.size());
            to = Math.min(from + req.getPageDto().getPageSize(), all.size());
        }
        List<WsTransRecordListResp> page = new ArrayList<>();
        for (WsTransRecordListResp r : all.subList(from, to)) {
            WsTransRecordListResp copy = new WsTransRecordListResp();
            BeanUtils.copyProperties(r, copy);
            page.add(copy);
        }
        return new ApiResult(0, "success", page);
    }

    /** Stub-only, a test's own call standing for the bank: records a transaction of the corp. */
    public void addTransRecord(String corpId, WsTransRecordListResp record) {
        records.computeIfAbsent(corpId, k -> new CopyOnWriteArrayList<>()).add(record);
    }
}
