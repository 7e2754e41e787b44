package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.common.dto.OperatorResult;

import java.util.Collection;
import java.util.List;

/**
 * 算子结果的存取(Elasticsearch, 一个 requestId 一个文档)
 */
public interface OperatorResultService {

    /**
     * Creates the result document. updateResult only patches one that already exists.
     */
    void saveResult(OperatorResult result);

    /** 按 requestId 部分更新已存在的结果 */
    void updateResult(OperatorResult result);

    /** 不存在时返回 null */
    OperatorResult queryByRequestId(String requestId);

    /** 这些 requestId 中仍在执行且 updateTime 早于 beforeUpdateTime(毫秒) 的 */
    List<String> queryZombieRequestId(Collection<String> requestIds, Long beforeUpdateTime);

    /** 这些 requestId 中已结束(完成或异常)的, 只带 requestId 和 status */
    List<OperatorResult> queryByRequestIds(List<String> requestIds);
}
