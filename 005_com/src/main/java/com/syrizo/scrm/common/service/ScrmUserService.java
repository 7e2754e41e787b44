/*
 * Contract for employee lookups. It maps between internal user ids, employee numbers, identifiers,
 * mobiles, names and wework user ids. It returns UserSimpleInfo records, resolves users under org
 * nodes or by role name, and pages through user lists.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.resp.GetUserInfoListByPageResp;
import com.syrizo.scrm.common.service.dto.resp.OrgRespDto;
import com.syrizo.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 员工查询
 */
public interface ScrmUserService {

    Map<Long, String> getNameByIds(Collection<Long> ids);

    /**
     * Returns a plain list of ids, so it cannot show which num each id came from; getIdByNums
     * keeps that pairing as a map.
     */
    List<Long> getIdsByNums(Long bizId, Collection<String> nums);

    Map<String, Long> getIdByNums(Long bizId, Collection<String> nums);

    /**
     * Takes no bizId, unlike the batch lookups getIdsByNums and getIdByNums.
     */
    Long getIdByNum(String num);

    String getNumById(Long id);

    UserSimpleInfo getById(Long id);

    List<UserSimpleInfo> getUserInfoByIds(Collection<Long> ids);

    /**
     * Takes a bizId besides the ids, unlike getUserInfoByIds.
     */
    List<UserSimpleInfo> getUserInfoAndFullNodeInfoByIds(Long bizId, Collection<Long> ids);

    List<UserSimpleInfo> getUserInfoByNums(Collection<String> nums);

    /**
     * 一批节点下（含子孙节点）的所有用户id
     */
    Set<Long> queryIdsByNodeIds(Collection<Long> nodeIds);

    Integer getUserRoleOrgType(Long roleId);

    Long getIdByIdentifier(Long bizId, String identifier);

    Map<String, Long> getIdByIdentifiers(Long bizId, Collection<String> identifiers);

    UserSimpleInfo getUserInfoByIdentifier(Long bizId, String identifier);

    List<UserSimpleInfo> getUserInfoByIdentifiers(Long bizId, Collection<String> identifiers);

    String getWeworkUserIdByUserId(Long userId);

    Map<Long, String> getUserIdWeworkUserIdMap(Collection<Long> userIds);

    String getWeworkUserNumByUserId(Long userId);

    /**
     * 用户所属的校区或总部
     */
    OrgRespDto getBelongSchoolOrHeadOffice(Long userId);

    /**
     * This and the next two role lookups are the only methods here that take a corpId instead of a
     * bizId.
     */
    Set<String> getWeworkUserIdsByUserIdAndRoleName(String corpId, Long userId, String roleName);

    Map<String, List<String>> getWeworkUserIdsByRoleName(String corpId, Set<String> roleNames);

    Map<String, List<String>> getRoleNameWeworkUserIdsByUserIdAndRoleNames(String corpId, Long userId, Set<String> roleNames);

    UserSimpleInfo getUserInfoByWeworkUserNum(Long bizId, String weworkUserNum);

    Long getUserIdByWeworkUserId(Long bizId, String weworkUserId);

    Map<Long, List<String>> queryUserQyNewContact(Long bizId, List<Long> userIds, Date addFriendStart, Date addFriendEnd);

    Long getUserIdByMobile(Long bizId, String mobile);

    List<String> getContactAddUser(Long bizId, String contactId);

    Map<String, Long> getUserIdByName(Long bizId, List<String> names);

    /**
     * bizId, pageNum and pageSize are primitives, so they cannot be null, unlike the boxed ids
     * taken elsewhere.
     */
    GetUserInfoListByPageResp getUserInfoListByPage(long bizId, int pageNum, int pageSize, Collection<Long> notInIds);
}
