package com.syrizo.scrm.call.factory;

import com.syrizo.scrm.call.dto.CallOutDto;
import com.syrizo.scrm.call.dto.req.CallBackReqDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.call.entity.CallRecord;

/**
 * 外呼线路接口
 */
public interface CallOutService {

    /**
     * 供应商类型
     * @return
     */
    Integer getCallOutType();
    /**
     * 拨打电话
     * @param reqDto
     * @return
     */
    String call(CallOutDto reqDto);

    /**
     * 外呼回调
     * @param reqDto
     */
    CallRecord callback(CallBackReqDto reqDto);

    /**
     * 取消回拨
     * @param currentUserInfo
     */
    void cancel(CurrentUserInfo currentUserInfo);
}
