/*
 * Binds staff users and departments to a plan group with a weight per member, and reads them back
 * by plan, group or channel number. Save returns a boolean, while insert and delete return
 * nothing. Weights come in maps keyed by user id String or department id Long.
 */
package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.common.dto.LongIdAndNameDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;

import java.util.List;
import java.util.Map;

/**
 * 活码客户 服务类
 */
public interface MarketingUserService {
    /**
     * The weight maps use the same key types as the id lists: String for users and Long for
     * departments.
     */
    boolean saveMarketingUser(Long operatorId, String operator, Long planId, Long corpId, Long groupId,
                          List<String> userIds, List<Long> deptIds, Map<String, Integer> userWeightMap, Map<Long, Integer> deptWeightMap);

    List<MarketingPlanGroupUser> queryGroupUser(Long planId, String channelNum, Long corpId, Long userId);

    void insertMarketingUser(Long operatorId, String operator, Long planId, Long corpId, Long groupId,
                             List<String> userIds, List<Long> deptIds, Map<String, Integer> userWeightMap, Map<Long, Integer> deptWeightMap);

    /**
     * Delete takes the user and department id lists but no weight maps.
     */
    void delMarketingUser(Long operatorId, String operator, Long planId, Long corpId, Long groupId,
                          List<String> userIds, List<Long> deptIds);

    void delMarketingUserByPlanGroup(Long operatorId, String operator, Long planId, Long channelId, List<Long> groupIds);

    /**
     * 获取员工
     * @param planIds
     * @param corpId
     * @return
     */
    Map<Long, List<WeworkUserDto>> getPlanOfWeworkUser (String corpId, List<Long> planIds);

    List<WeworkUserDto> getPlanGroupUserInfo(Long planId, Long groupId);

    List<LongIdAndNameDto> getPlanGroupDeptInfo(Long planId, Long groupId);

    /**
     * The corp id here is a Long, while getPlanOfWeworkUser takes it as a String; both return maps
     * of lists.
     */
    Map<Long, List<LongIdAndNameDto>> getPlanOfDept(Long corpId, List<Long> planIds);
}
