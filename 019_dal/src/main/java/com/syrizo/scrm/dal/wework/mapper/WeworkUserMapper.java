/*
 * Reads and writes company member rows (WeworkUser) on top of the generic tk.mybatis single-table
 * calls. Lookups go by num, weworkUserId, authUserId, digit id, mobile, system user id or name,
 * scoped by corpId, by bizId or by neither. They return single entities, id and number lists or
 * sets, or maps marked @MapF2F. Three of the paged reads have a count twin that takes the same
 * filters. Writes cover batch insert, logical and id-based deletion, authorization flags, sync
 * status and replacing member or company ids. Many methods take several Strings in a row, and
 * @Param names bind only the statement, so swapped arguments still compile.
 */
package com.syrizo.scrm.dal.wework.mapper;

import java.util.Date;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.WeworkUserQuery;
import com.syrizo.scrm.dal.wework.dto.QueryWeworkUserListDto;
import com.syrizo.scrm.dal.wework.dto.SearchWeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkUserMapper extends Mapper<WeworkUser> {
    /**
     * Has no corpId or bizId, so num alone must single out one row. MyBatis returns null when none
     * matches and throws TooManyResultsException if the statement yields more than one.
     * queryWeworkUserIdByNum below returns just the id for the same key.
     */
    WeworkUser queryWeworkUserByNum(@Param("num") String num);
    String queryWeworkUserIdByNum(@Param("num") String num);
    /**
     * Also unscoped and keyed only by weworkDigitId; like the other single-entity reads, it yields
     * null when nothing matches.
     */
    WeworkUser queryWeworkUserByDigitId(@Param("weworkDigitId") String weworkDigitId);
    /**
     * Not scoped by company, unlike queryWeworkUsersByNums and getWeworkUserIdsByNum, which take
     * the same nums plus a corpId.
     */
    List<WeworkUser> queryInfoListByNums(@Param("nums") Collection<String> nums);
    /**
     * Same (corpId, weworkUserId) parameters and String result as queryWeworkUserNumById;
     * getNumByBizIdAndWeworkUserId gives the number scoped by bizId instead.
     */
    String getNumByCorpIdAndWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId);
    /** weworkUserId -> num */
    @MapF2F
    Map<String, String> queryUserNumIdMap(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** weworkUserId -> num */
    @MapF2F
    Map<String, String> selectWeworkUserIdAndNumByWeworkUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** num -> name */
    @MapF2F
    Map<String, String> queryWeworkUserNameMapByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);
    List<String> selectPositionsByCorpId(@Param("corpId") String corpId);
    /** weworkUserId -> name */
    @MapF2F
    Map<String, String> queryWeworkUserNameMap(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /**
     * Takes corpId before the id collection. selectByWeworkUserIdsAndCorpId takes the same two
     * arguments in the opposite order, and queryWeworkUserInfoListByWeworkUserIds adds a bizId in
     * front.
     */
    List<WeworkUser> queryWeworkUserInfoList(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 会话界面的成员：hasChat 为 1 时有会话的成员（按最后消息时间倒序），否则没有会话的成员；一页 */
    List<SearchWeworkUserDto> searchWeworkUserList(@Param("weworkUserIds") Collection<String> weworkUserIds, @Param("bizId") Long bizId,
                                                   @Param("corpId") String corpId, @Param("hasChat") Integer hasChat,
                                                   @Param("pageDto") PageDto pageDto, @Param("query") String query,
                                                   @Param("departmentIds") List<Integer> departmentIds,
                                                   @Param("weworkUserNums") List<String> weworkUserNums, @Param("operate") Integer operate);
    /**
     * Takes the filters of searchWeworkUserList without the PageDto, so a caller can pass the same
     * values to get a total alongside a page. It returns a boxed Integer, so unboxing a null
     * result would throw NullPointerException.
     */
    Integer searchWeworkUserListCount(@Param("weworkUserIds") Collection<String> weworkUserIds, @Param("bizId") Long bizId,
                                      @Param("corpId") String corpId, @Param("hasChat") Integer hasChat, @Param("query") String query,
                                      @Param("departmentIds") List<Integer> departmentIds,
                                      @Param("weworkUserNums") List<String> weworkUserNums, @Param("operate") Integer operate);
    /** 代开发企业会话界面的成员：按明文 id 查，weworkUserId 为密文 id，decryptUserId 为明文 id；一页 */
    List<SearchWeworkUserDto> searchAgentWeworkUserList(@Param("decryptUserIds") Collection<String> decryptUserIds, @Param("bizId") Long bizId,
                                                        @Param("corpId") String corpId, @Param("isDeleted") Integer isDeleted,
                                                        @Param("pageDto") PageDto pageDto, @Param("query") String query,
                                                        @Param("departmentIds") List<Integer> departmentIds,
                                                        @Param("weworkUserNums") List<String> weworkUserNums, @Param("operate") Integer operate);
    /** 与客户有关系的成员（限给定成员）及其与该客户会话的最后一条消息；onlyShowChatUser 为 1 时只要有会话的 */
    List<SearchWeworkUserDto> selectWeworkUserByContactId(@Param("corpId") String corpId, @Param("bizId") Long bizId,
                                                          @Param("contactId") String contactId,
                                                          @Param("weworkUserIds") Collection<String> weworkUserIds,
                                                          @Param("onlyShowChatUser") Integer onlyShowChatUser);
    List<WeworkUser> queryWeworkUsersByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);
    /** 企业下这些编号的成员 */
    List<WeworkUser> getWeworkUserIdsByNum(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);
    /** num -> weworkUserId */
    @MapF2F
    Map<String, String> queryWeworkUserIdMapByNums(@Param("nums") Collection<String> nums);
    List<WeworkUser> queryWeworkUserInfoListByWeworkUserIds(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                                            @Param("weworkUserIds") Collection<String> weworkUserIds);
    /**
     * Same parameters and List<String> result as getWeworkUserNumsByCorpIdAndWeworkUserIds.
     */
    List<String> queryWeworkUserNumByIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    String queryWeworkUserNumById(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId);
    /** 系统用户对应的成员，userId、userName 为系统用户的 */
    List<WeworkUserInfo> queryWeworkUserByUserIds(@Param("corpId") String corpId, @Param("userIds") Collection<Long> userIds);
    /**
     * Returns a List for the same nums that getWeworkUserIdsByNums returns as a Set. The List
     * keeps every row the statement yields; the Set holds each id once.
     */
    List<String> queryWeworkUserIdByNums(@Param("nums") Collection<String> nums);
    Set<String> getWeworkUserIdsByNums(@Param("nums") Collection<String> nums);
    /**
     * One of three single-row reads keyed by (corpId, weworkUserId), along with
     * selectByWeworkUserIdAndCorpId and queryByWeworkUserId. Each returns null when nothing
     * matches and throws TooManyResultsException when the statement yields several rows.
     */
    WeworkUser queryWeworkUserInfo(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId);
    /** 给定成员中的 VIP 成员（见 vip_wework_authorize_account） */
    List<WeworkUser> queryVipUserByWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 企业在应用可见范围内（已授权）的成员 */
    List<String> queryAccessWeworkUserIds(@Param("corpId") String corpId);
    List<String> queryWeworkUserIdsByCorpId(@Param("corpId") String corpId);
    /**
     * Single-row read keyed by bizId rather than corpId for the same weworkUserId.
     */
    WeworkUser queryByBizIdAndWeworkUserId(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId);
    /** 自己及管辖部门中的成员，一页 */
    List<WeworkUser> queryByParams(WeworkUserQuery query);
    int countByParams(WeworkUserQuery query);
    /** 已授权代开发应用的成员；weworkUserIds 为 null 时不限 */
    List<String> queryIsAgentAuthWeworkUserIdsByCorpId(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 成员列表，一页 */
    List<WeworkUser> queryWeworkUserList(QueryWeworkUserListDto query);
    /**
     * Takes the same QueryWeworkUserListDto as queryWeworkUserList, so one query object can feed
     * both the page and this count.
     */
    int queryWeworkUserCount(QueryWeworkUserListDto query);
    /**
     * Takes licenseStatus as a boxed Integer and returns a Set, so each member id appears once.
     */
    Set<String> queryWeworkUserIdByLicenseStatus(@Param("corpId") String corpId, @Param("licenseStatus") Integer licenseStatus);
    /** 给定成员中在给定部门的 */
    Set<String> queryWeworkUserIdsByParams(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds,
                                           @Param("departmentIds") Collection<Integer> departmentIds);
    /**
     * Looks members up by authUserIds rather than weworkUserIds within the corpId.
     */
    List<WeworkUser> queryWeworkUserInfoListByAuthUserIds(@Param("corpId") String corpId, @Param("authUserIds") Collection<String> authUserIds);
    Set<String> selectWeworkUserNumsByCorpId(@Param("corpId") String corpId);
    /** num -> weworkUserId */
    @MapF2F
    Map<String, String> selectWeworkUserNumAndIdByNums(@Param("nums") Collection<String> nums);
    /**
     * Takes the id collection before corpId, the reverse of queryWeworkUserInfoList; the two types
     * differ, so swapping them does not compile.
     */
    List<WeworkUser> selectByWeworkUserIdsAndCorpId(@Param("weworkUserIds") Collection<String> weworkUserIds, @Param("corpId") String corpId);
    /**
     * Both parameters are Strings and weworkUserId comes before corpId, so a call in the usual
     * corpId-first order still compiles but binds each value to the wrong name.
     */
    WeworkUser selectByWeworkUserIdAndCorpId(@Param("weworkUserId") String weworkUserId, @Param("corpId") String corpId);
    /** 企业的在职成员 */
    List<WeworkUser> queryByCorpId(@Param("corpId") String corpId);
    /**
     * Single-row read by bizId and mobile; if more than one row matches, MyBatis throws
     * TooManyResultsException instead of picking one.
     */
    WeworkUser queryWeworkUserInfoByBizIdAndMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile);
    /**
     * Single-row read by bizId and authUserId, with the same null and too-many-rows rules;
     * getByAuthUserId takes authUserId scoped by corpId instead.
     */
    WeworkUser queryWeworkUserInfoByBizIdAndAuthUserId(@Param("bizId") Long bizId, @Param("authUserId") String authUserId);
    /** num -> userId，只含绑定了系统用户的未删除成员；corpId 为 null 时不限企业 */
    @MapF2F
    Map<String, Long> queryUserIdByWeworkNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);
    /** 商户（bizId 为 null 时所有商户）未删除成员的 num、bizId、userId */
    List<WeworkUser> queryAllUserIdByWeworkNums(@Param("bizId") Long bizId);
    /** 商户中申请人（按 auth_user_id 或 wework_user_id）的 wework_user_id */
    String queryWeworkUserIdApplyId(@Param("bizId") Long bizId, @Param("applyId") String applyId);
    /** 修改成员的专属二维码开关 enable_qrcode */
    int updateUserQrcode(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId,
                         @Param("enableQrcode") Integer enableQrcode);
    /** 企业里这些编号的未删除成员：编号、名字、头像 */
    List<WeworkUserDto> getWeworkUserByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);

    /** 这些企微成员中任一未删除成员的id，都不是时为 null */
    Long queryIdByWeworkUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 成员的主部门 */
    Integer queryMainDepartmentByCorpIdWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId);
    /** 企业未删除的成员 */
    java.util.List<String> getWeworkUserIds(@org.apache.ibatis.annotations.Param("corpId") String corpId);
    /** 企业已匹配服务商 userid（authUserId）的成员 */
    java.util.List<String> getSynchronizedWeworkUserIds(@org.apache.ibatis.annotations.Param("corpId") String corpId);
    java.util.List<String> getWeworkUserNumsByCorpIdAndWeworkUserIds(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /** 给定成员中未删除的 */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkUser> queryAuthListByWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /** weworkUserId -> num */
    @MapF2F
    java.util.Map<String, String> queryWeworkUserIdNumMapByCorpId(@org.apache.ibatis.annotations.Param("corpId") String corpId);
    com.syrizo.scrm.dal.wework.entity.WeworkUser getByAuthUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("authUserId") String authUserId);
    com.syrizo.scrm.dal.wework.entity.WeworkUser queryByWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId);
    /** 逻辑删除成员 */
    int delWeworkUsers(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /** 插入，id 已有时更新 */
    int batchInsert(java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkUser> list);
    /** 成员的服务商 userid 置为 open userid */
    int batchUpdateAuthUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("ids") java.util.List<com.syrizo.scrm.dal.wework.dto.WeworkOpenUserId> ids);
    /** 按 id 更新授权状态 */
    int batchUpdateSuiteAuth(@org.apache.ibatis.annotations.Param("list") java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkUser> list);
    /**
     * Takes primary-key ids as a List<Long>, unlike delWeworkUsers, which picks members by corpId
     * and weworkUserIds.
     */
    int deleteByIds(@org.apache.ibatis.annotations.Param("ids") java.util.List<Long> ids);
    /**
     * Shares the (corpId, weworkUserIds) shape with updateAgentDeauth and updateSuiteDeauth, so
     * each is limited to the listed members of one company.
     */
    int updateAgentAuth(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    int updateAgentDeauth(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    int updateSuiteDeauth(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /**
     * The old weworkUserId and newUserId are adjacent Strings, so swapped arguments compile.
     * WeworkContactRelationMapper and WeworkDepartmentUserMapper declare the same method, so one
     * id change can be carried to relations and department rows with identical arguments.
     */
    int updateWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);

    /**
     * Takes no member ids, only corpId and a deauthTime, so it reaches every member of the company
     * that its statement matches; batchSuiteDeauth has the same shape.
     */
    int batchAgentDeauth(@Param("corpId") String corpId, @Param("deauthTime") Date deauthTime);

    int batchSuiteDeauth(@Param("corpId") String corpId, @Param("deauthTime") Date deauthTime);

    List<WeworkUser> selectByBizId(@Param("bizId") Long bizId);

    /**
     * Same (bizId, authCorpId, corpId) arguments as WeworkCorpMapper.updateCorpIdByAuthCorpId.
     */
    int updateCorpIdByAuthCorpId(@Param("bizId") Long bizId, @Param("authCorpId") String authCorpId, @Param("corpId") String corpId);

    /** 把商户下状态为oldSyncStatus的成员改为syncStatus */
    int updateSyncStatus(@Param("bizId") Long bizId, @Param("syncStatus") Integer syncStatus, @Param("oldSyncStatus") Integer oldSyncStatus);

    /**
     * Scoped to one member found by corpId and authUserId, unlike the bizId-wide updateSyncStatus.
     */
    int updateSyncStatusByAuthUserId(@Param("corpId") String corpId, @Param("authUserId") String authUserId, @Param("syncStatus") Integer syncStatus);

    /**
     * Takes the same three String parameters in the same order as updateAuthUserIdByWeworkUserId,
     * so the compiler cannot tell a mixed-up call to one from a call to the other.
     */
    int updateWeworkUserIdByAuthUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("authUserId") String authUserId);

    int updateAuthUserIdByWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("authUserId") String authUserId);

    /** 商户下这些用户对应的未删除成员 */
    List<WeworkUserInfo> queryWeworkUserByBizIdUserIds(@Param("bizId") Long bizId, @Param("userIds") Collection<Long> userIds);

    /** 商户下成员的编号(未删除的) */
    String getNumByBizIdAndWeworkUserId(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId);

    /** 营销宝id 为这些的未删除成员 */
    List<WeworkUser> queryByDigitIds(@Param("digitIds") Collection<String> digitIds);

    /** 这些编号的成员（未删除的） */
    List<WeworkUser> queryListByWeworkUserNums(@Param("nums") Collection<String> nums);

    /** 企业中名称含 name 的成员（未删除的）编号 */
    Set<String> queryWeworkUserNumsByName(@Param("corpId") String corpId, @Param("name") String name);

    /** 企业中名称含 name 的成员（未删除的）userid */
    Set<String> selectWeworkUserIdByName(@Param("corpId") String corpId, @Param("name") String name);
}
