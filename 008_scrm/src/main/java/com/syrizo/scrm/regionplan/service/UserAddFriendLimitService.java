package com.syrizo.scrm.regionplan.service;

import com.syrizo.scrm.regionplan.dto.WeworkUserLimitDto;

import java.util.List;

/**
 * <p>
 * 城市运营计划成员加好友上限 服务类
 * </p>
 *
 */
public interface UserAddFriendLimitService {
    /**
     * 保存成员加友上限
     * @param companyId
     * @param planId
     * @param limitDtoList
     */
    void saveAddFriendLimit(Long companyId, Long planId, List<WeworkUserLimitDto> limitDtoList);

    /**
     * 获取成员上限配置
     */
    List<WeworkUserLimitDto> getUserLimit(String corpId, Long companyId, Long planId);

    /**
     * 获取成员加好友数量
     * @param corpId
     * @param companyId
     * @param weworkUserId
     * @return
     */
    int getWeworkUserNumAddFriends(String corpId, Long companyId, String weworkUserId);

    /**
     * 同一成员不能重复加多次好友
     */
    boolean isMoreLimit(String corpId, Long companyId, Long planId, String weworkUserId);
}
