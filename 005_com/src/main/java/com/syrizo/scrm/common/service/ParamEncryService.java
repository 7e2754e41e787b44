package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.OrderDetailParam;
import com.syrizo.scrm.common.service.dto.resp.MeetingEncryRespDto;

import java.util.List;

/**
 * @desc 参数加密
 **/
public interface ParamEncryService {
    /**
     * 加密会议参数
     * @param params {@link MeetingParams}
     * @return 加密后的参数
     */
    String encryMeetingParam(MeetingParams params);

    /**
     * 批量生成会议链接参数
     * @param paramsList {@link MeetingParams} paramsList
     * @return 元素 {@link MeetingEncryRespDto}
     */
    List<MeetingEncryRespDto> batchGenerateEncryMeetingParam(List<MeetingParams> paramsList);
    /**
     * 根据密码解析会议参数
     * @param num 密码
     * @return {@link MeetingParams}
     */
    MeetingParams getMeetingParamsByNum(String num);

    /**
     * 更新会议链接参数
     * @param code 原始密钥
     * @param updateParams 更新的参数
     */
    void updateMeetingParam(String code, MeetingParams updateParams);

    /**
     * 加密参数，并返回密钥
     * @param params 待加密对象
     * @return 密钥
     */
    String encryMeetingOrderDetailParam(OrderDetailParam params);

    /**
     * 构建回放参数
     * @param params {@link MeetingParams}
     * @return 密钥
     */
    String encryMeetingParamByPlayback(MeetingParams params);
}
