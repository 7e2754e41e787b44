/*
 * A MyBatis mapper for back-office users, built on tk.mybatis generic CRUD. Single-row finders
 * cover each user key (id, num, identifier, mobile, scrm token, network-school id, and member id
 * or number). Batch finders take collections and return lists, sets or key-to-value maps. Paged
 * searches go through UserQueryParams, and updates cover tokens, account open state, node ids and
 * the enterprise, member or identifier ids. Some methods are scoped by bizId, some by corpId and
 * some, such as getIdByNum or getUserInfoById, by the key alone.
 */
package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.official.base.dto.UserQueryParam;
import com.syrizo.scrm.dal.permission.dto.UserQueryParams;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface UserMapper extends Mapper<User> {
    /**
     * This and the other methods that return a single User or a scalar give null when nothing
     * matches. MyBatis throws an error when more than one row matches.
     */
    User getUserInfoByIdentifier(@Param("bizId") Long bizId, @Param("identifier") String identifier);
    List<User> getUserInfoByIdentifiers(@Param("bizId") Long bizId, @Param("identifiers") Collection<String> identifiers);
    /**
     * This method takes no bizId, so ids from any merchant are returned.
     */
    List<User> getUserInfoByIds(@Param("ids") Collection<Long> ids);
    User getUserInfoById(@Param("id") Long id);
    List<User> getUserInfoByNums(@Param("nums") Collection<String> nums);
    User getUserInfoByWeworkUserNum(@Param("bizId") Long bizId, @Param("weworkUserNum") String weworkUserNum);
    /**
     * The method returns only the id, so callers need not load the whole user.
     */
    Long getIdByIdentifier(@Param("bizId") Long bizId, @Param("identifier") String identifier);
    @MapF2F
    Map<String, Long> getIdByIdentifiers(@Param("bizId") Long bizId, @Param("identifiers") Collection<String> identifiers);
    /**
     * This lookup is not scoped to a merchant, so num is expected to identify one user on its own.
     */
    Long getIdByNum(@Param("num") String num);
    String getNumById(@Param("id") Long id);
    Long getUserIdByWeworkUserId(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId);
    String getWeworkUserIdByUserId(@Param("userId") Long userId);
    String getWeworkUserNumByUserId(@Param("userId") Long userId);
    Long queryUserIdByMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile);
    /**
     * Unlike selectIdByNums, this method returns only the ids, so the caller cannot tell which num
     * each id came from.
     */
    List<Long> queryUserIdsByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);
    @MapF2F
    Map<String, Long> selectIdByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);
    @MapF2F
    Map<String, Long> selectIdByNames(@Param("bizId") Long bizId, @Param("names") Collection<String> names);
    /** userId -> weworkUserId */
    @MapF2F
    Map<Long, String> queryUserAndWeworkUserMap(@Param("userIds") Collection<Long> userIds);
    /**
     * The method returns a Set, so users who share a member id yield that id once.
     */
    Set<String> queryWeworkUserIdByCorpIdAndUserIds(@Param("corpId") String corpId, @Param("userIds") Collection<Long> userIds);
    /** containDeleted 为 true 时包括已删除的用户 */
    Set<Long> queryUserIdsByNodeIds(@Param("nodeIds") Collection<Long> nodeIds, @Param("containDeleted") boolean containDeleted);
    /**
     * Unlike queryUserByQueryParams, this search uses the UserQueryParam type from the official
     * base package.
     */
    List<User> queryList(UserQueryParam param);
    /**
     * This method and getCountByQueryParams take the same params object, so the list and its total
     * come from the same filters.
     */
    List<User> queryUserByQueryParams(UserQueryParams params);
    Integer getCountByQueryParams(UserQueryParams params);
    /**
     * This lookup requires both the id and the corpId, so a user of another enterprise gives null.
     */
    User selectUserByIdAndCorpId(@Param("id") Long id, @Param("corpId") String corpId);
    User selectUserByMobileAndCorpId(@Param("mobile") String mobile, @Param("corpId") String corpId);
    String getUserNameByUserId(@Param("userId") Long userId);
    User getUserByNum(@Param("num") String num);
    /**
     * 商户下有成员身份的系统用户（成员信息及 userId、userName）：isAdmin 为 1 时只要系统管理员，weworkUserNums 不为空时只要这些成员
     */
    List<WeworkUserInfo> getUserInfo(@Param("bizId") Long bizId, @Param("isAdmin") Integer isAdmin,
                                     @Param("weworkUserNums") Collection<String> weworkUserNums);
    String getWeworkUserNumByCorpIdAndUserId(@Param("corpId") String corpId, @Param("userId") Long userId);
    /** weworkUserId -> 系统用户 id */
    @MapF2F
    Map<String, Long> queryUserIdByWeworkUserId(@Param("bizId") Long bizId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    String queryWeworkUserIdOfUser(@Param("userId") Long userId);
    /** weworkUserId -> 系统用户的许可状态 */
    @MapF2F
    Map<String, Integer> selectLicenseByWeworkUserId(@Param("bizId") Long bizId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 用户id -> 用户名 */
    @MapF2F
    Map<Long, String> selectUserIdAndNameByIds(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("ids") Collection<Long> ids);
    /** 商户下该网校用户对应的用户(含已删除的, 未删除的在前) */
    User selectByBizIdAndNetSchoolUserId(@Param("bizId") Long bizId, @Param("netSchoolUserId") Integer netSchoolUserId);
    User selectByBizIdAndScrmToken(@Param("bizId") Long bizId, @Param("scrmToken") String scrmToken);
    /**
     * This update and the next two write one user's field by id and return the affected row count.
     */
    int updateScrmTokenInfoByUserId(@Param("scrmToken") String scrmToken, @Param("userId") Long userId);
    int updateNetSchoolTokenByUserId(@Param("netSchoolToken") String netSchoolToken, @Param("userId") Long userId);
    int updateNetSchoolUserIdById(@Param("netSchoolUserId") Integer netSchoolUserId, @Param("id") Long id);
    /** 商户下还未同步到网校的用户 */
    List<User> selectAllNetSchoolUnFetchUser(@Param("bizId") Long bizId);
    /**
     * The method counts the users in the merchant that hold this identifier, and 0 means no user
     * holds it.
     */
    int userIdentifierCount(@Param("bizId") Long bizId, @Param("identifier") String identifier);
    /** 含已删除的, 未删除的在前 */
    User selectUserByWeworkUserIdAndCorpId(@Param("weworkUserId") String weworkUserId, @Param("corpId") String corpId);
    /**
     * This method differs from getUserByNum only in the case of its name. Both look up by num
     * alone.
     */
    User selectUserbyNum(@Param("num") String num);
    /** 已开通企业账号的用户 id */
    List<Long> queryOpenUserIdList(@Param("bizId") Long bizId);
    List<Long> queryUserIdByBizId(@Param("bizId") Long bizId);
    /**
     * The method opens the accounts of the listed ids within corpId, records updateBy and returns
     * the count of rows changed.
     */
    int updateAccountOpen(@Param("corpId") String corpId, @Param("updateBy") Long updateBy, @Param("ids") Collection<Long> ids);
    /**
     * This method is the counterpart of updateAccountOpen and takes the same arguments.
     */
    int updateAccountClose(@Param("corpId") String corpId, @Param("updateBy") Long updateBy, @Param("ids") Collection<Long> ids);
    /** 已离职(删除)的用户, 按名称、手机号匹配 query */
    List<User> queryDeletedUserList(UserQueryParams params);
    /** 软删除: 手机号、邮箱、唯一标识加上 DEL$id$ 前缀, 以便再用 */
    int softDelByWeworkUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 该手机号的未删除用户, bizName 为所在商家名称 */
    List<User> selectUserByMobile(@Param("mobile") String mobile);
    /** 含已删除的, 未删除的在前 */
    User getByWeworkUserIdAndCorpId(@Param("weworkUserId") String weworkUserId, @Param("corpId") String corpId);
    /** 商户下已开通账号的未删除用户数 */
    int queryOpenCount(@Param("bizId") Long bizId);
    /** 企业的系统用户 id */
    Long getSystemUserIdByCorpId(@Param("corpId") String corpId);
    /**
     * The call carries no date, so the SQL sets the login time itself.
     */
    int updateLastLoginDateById(@Param("id") Long id);
    /** 取消商户中除申请人（adminUserId 为其 wework_user_id）以外成员的开通标志 */
    int clearOpenStatusByBizId(@Param("bizId") Long bizId, @Param("adminUserId") String adminUserId);
    /** 用户id -> 用户名（含已删除的） */
    @MapF2F
    Map<Long, String> queryUserNameByIds(@Param("ids") Collection<Long> ids);
    /**
     * Fully qualified names are used here, but they resolve to the same types as the imports.
     */
    java.util.List<com.syrizo.scrm.dal.permission.entity.User> queryUserByWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /** 删除成员关联的用户 */
    int delByWeworkUserIds(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /** 节点与其成员主部门的组织节点不同的用户；weworkUserId 为 null 时查企业全部 */
    java.util.List<com.syrizo.scrm.dal.permission.dto.UserDiffNodeDto> diffNodeIds(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId);
    /**
     * The whole list is sent in one statement, and the method returns the affected row count.
     */
    int updateNodeIds(@org.apache.ibatis.annotations.Param("list") java.util.List<com.syrizo.scrm.dal.permission.entity.User> list);
    /**
     * The method replaces the member id weworkUserId with newUserId for users of this corpId.
     */
    int updateWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);

    /**
     * The method moves users of this merchant from the enterprise id authCorpId to corpId.
     */
    int updateCorpIdByAuthCorpId(@Param("bizId") Long bizId, @Param("authCorpId") String authCorpId, @Param("corpId") String corpId);

    /**
     * This method and updateIdentifierByAuthUserId are keyed by authUserId within corpId. The
     * first writes the member id and the second writes the identifier.
     */
    int updateWeworkUserIdByAuthUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("authUserId") String authUserId);

    int updateIdentifierByAuthUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("authUserId") String authUserId);

    /** 名称包含 name 的用户 id */
    Set<Long> queryIdsByName(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("name") String name);
}
