/*
 * Declares the member-service contract: searching and detailing enterprise WeChat members, contact
 * and external-chat statistics, member sets within the caller's management scope, conversions
 * between member nums and member ids, and member roles. Lookups are scoped by a corpId or a bizId,
 * depending on the method or overload. Batch lookups take collections and return lists, sets or
 * maps, so many members are resolved in one call.
 */
package com.syrizo.scrm.wework.weworkuser.service;

import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.SearchWeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserBaseReq;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkUserListReq;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.weworkuser.dto.ContactStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.ContactStatisticParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalRoomStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticMutilParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalUserStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkRoleDetailReqDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkRoleReqDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkUserListDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkUserReq;
import com.syrizo.scrm.wework.weworkuser.dto.response.SearchWeworkUserResp;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkRoleDetailRespDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserDetailRespDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNameRespDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 企业微信员工表 服务类
 * </p>
 *
 */
public interface WeworkUserService {
    /**
     * 查询员工信息
     * @param searchReq
     * @return
     */
    List<SearchWeworkUserDto> searchWeworkUserList(WeworkUserListReq searchReq);

	/**
	 * Identifies one member by corpId, contact id and member id together, and returns a single
	 * entity rather than a collection.
	 */
	WeworkUser selectByWeworkUserId(String corpId, Long contactId, String weworkUserId);

	List<SearchWeworkUserResp> selectWeworkUserByContactId(WeworkUserListReq searchReq);

	WeworkUserDetailRespDto detail(WeworkUserBaseReq detailReq);

    ContactStatisticDto queryContactStatistic(ContactStatisticParams params);

    ExternalUserStatisticDto statisticExternalUser(ExternalStatisticParams params);

    ExternalRoomStatisticDto statisticExternalRoom(ExternalStatisticParams params);

    ExternalUserStatisticDto getStatisticExternalUser(ExternalStatisticMutilParams params);

    /**
     * 查询当前用户管理的员工
     * @return
     */
	Set<String> queryCurManagerWeworkUser();

	/**
	 * Takes no arguments, like queryCurManagerWeworkUser, so the current manager must come from
	 * the calling context.
	 */
	Set<String> queryCurManagerVipWeworkUser();

	/**
	 * Takes and returns a set of member ids, so it can narrow the result of the queryCurManager
	 * methods.
	 */
	Set<String> filterVipWeworkUser(Set<String> weworkUserIds);

    /**
     * 查询当前管理员管理的员工【包含离职】
     * @return
     */
    Set<String> queryCurManagerWeworkUserContainDel();


    /**
     * Returns a String-to-String map for the given member ids within one corpId.
     */
    Map<String, String> getWeworkUserNameMap(String corpId,List<String> weworkUserIds);

    List<WeworkUserListDto> list(WeworkUserReq req);

    /**
     * All members of the corp, without the management scope.
     */
    List<WeworkUserListDto> listAll(WeworkUserReq req);

    List<WeworkUserNameRespDto> getWeworkUserNames(List<String> nums);

    String getWeworkUserIdByNum(String num);

    /**
     * 获取解密后的员工id，如果已离职将获取不到
     * @param num 员工num
     * @return 员工id
     */
    String getDecryptWeworkUserId(String num);

    /**
     * Batch form of getWeworkUserIdByNum that returns a map instead of a single id.
     */
    Map<String,String> getWeworkUserIdMapByNums(List<String> nums);

    List<WeworkUserDto> queryWeworkUserInfoByNums(List<String> nums);

    /**
     * Goes the other way from the num-to-id methods: corpId plus member id gives the num.
     */
    String getWeworkUserNumById(String corpId, String weworkUserId);

    /**
     * Batch form of getWeworkUserNumById; it returns a list, not a map.
     */
    List<String> getWeworkUserNumByIds(String corpId, Collection<String> weworkUserIds);

    /**
     * Overload scoped by corpId alone, with no includeQuit flag.
     */
    Map<String, WeworkUser> queryUserByWeworkUserIds(String corpId, Collection<String> weworkUserIds);

    /**
     * Overload scoped by both bizId and corpId, with includeQuit passed as an Integer.
     */
    Map<String, WeworkUser> queryUserByWeworkUserIds(Long bizId, Collection<String> weworkUserIds, Integer includeQuit,String corpId);

    /**
     * Keyed by Long user ids, unlike the String member ids used by the other lookups here.
     */
    Map<Long, WeworkUserInfo> queryWeworkUserByUserIds(String corpId, Collection<Long> userIds);

    /**
     * Returns a plain count for the same ExternalStatisticParams that statisticExternalUser and
     * statisticExternalRoom take.
     */
    int externalUserNum(ExternalStatisticParams params);
    void addOrModWeworkRole(WeworkRoleReqDto reqDto);
    WeworkRoleDetailRespDto weworkRoleDetail(WeworkRoleDetailReqDto weworkRoleDetailReqDto);

    void initWeworkUserRole();

    /**
     * The role comes back as an Integer code for one member within a corp.
     */
    Integer queryUserRole(String weworkUserId,String corpId);

    /**
     * Takes a single num yet returns a map, and takes the same includeQuit flag as the bizId
     * overload of queryUserByWeworkUserIds.
     */
    Map<String, WeworkUser> queryByWeworkUserNum(Long bizId, String weworkUserNum, Integer includeQuit);

    /**
     * Turns on the QR code of the members that have it off.
     */
    void refreshQyQrcode(List<String> weworkUserNums);
}
