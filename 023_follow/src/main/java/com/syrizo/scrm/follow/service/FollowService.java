package com.syrizo.scrm.follow.service;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;

/**
 * 客户跟进记录服务
 */
public interface FollowService {
    /**
     * 保存跟进记录
     */
    void saveFollowRecord(FollowReqDto reqDto, CurrentUserInfo user);

    /**
     * 保存跟进记录
     * 用户信息在reqDto中
     */
    void saveFollowRecord(FollowReqDto reqDto);
}
