/*
 * Receives each parsed Excel row as a UserAddReqDto, logging and counting it, and rejects the
 * import once more than 500 rows arrive. Rows are buffered in a list that is swapped for a new
 * empty one whenever it reaches 100 entries.
 */
package com.syrizo.scrm.system.service.impl;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.listener.ReadListener;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.system.dto.request.UserAddReqDto;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDataListener implements ReadListener<UserAddReqDto> {

    private static final Logger log = LoggerFactory.getLogger(UserDataListener.class);

    private final static int BATCH_COUNT = 100;

    /**
     * Running row count for the whole read; nothing here resets it.
     */
    private int total = 0;
    /**
     * 缓存的数据
     */
    private List<UserAddReqDto> cachedDataList = Lists.newArrayListWithExpectedSize(BATCH_COUNT);

    @Override
    public void invoke(UserAddReqDto data, AnalysisContext context) {
        log.info("解析到一条数据:{}", data);
        total++;
        // The check runs after incrementing, so rows 1 to 500 pass and the 501st throws.
        if (total > 500) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "导入的excel不能超过500条");
        }
        cachedDataList.add(data);
        if (cachedDataList.size() >= BATCH_COUNT) {
            // 批次已满，开始新的缓存
            cachedDataList = Lists.newArrayListWithExpectedSize(BATCH_COUNT);
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
    }

}
