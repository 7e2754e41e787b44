/*
 * Declares the queries and writes for employee-to-customer friend relations kept as
 * WeworkContactRelation rows. The tk.mybatis Mapper base supplies generic single-table insert,
 * select, update and delete by entity, and MyBatis binds each method declared here to the mapped
 * statement of the same name in this interface's namespace. Lookups key on a corpId or a bizId
 * plus one contactId, one weworkUserId, collections of either, or explicit pair lists. Several
 * list queries have a count twin that takes the same parameter object. Each @Param value is the
 * name the statement reads, so renaming one breaks binding at run time while the Java still
 * compiles.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.wework.dto.ContactRelationDto;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkContactRelationDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactRelationMapper extends Mapper<WeworkContactRelation> {
    /**
     * Returns every matching row as a list; MyBatis gives an empty list, not null, when nothing
     * matches, so callers can iterate without a null check.
     */
    List<WeworkContactRelation> queryListByContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /** contactId -> 1：成员 weworkUserId 与这些客户中哪些有未删除的好友关系 */
    @MapF2F
    Map<String, Integer> queryWeworkUserOfContacts(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                                                   @Param("contactIds") Collection<String> contactIds);
    /** 客户与这些成员之间未删除的好友关系数 */
    int isFriendRelation(@Param("corpId") String corpId, @Param("contactId") String contactId,
                         @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 同上, 含僵尸粉 */
    List<WeworkContactRelation> queryListByContactIdIncloudZoomFans(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /**
     * The result can hold more than one row for the same contact, as queryListByContactId already
     * returns a list for a single contact, so group by contactId rather than assuming one row
     * each. Its name differs only by "All" from queryByCorpIdAndAllContactIds, whose comment says
     * that method keeps deleted and zombie-fan rows.
     */
    List<WeworkContactRelation> queryByCorpIdAndContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /**
     * The two collections are separate unordered parameters, so they cannot express specific
     * member-contact pairs. queryByWeworkUserIdAndContactId and queryContactRelationByPair take
     * explicit pair lists for that.
     */
    List<WeworkContactRelation> selectByCorpIdAndContactIdsAndWeworkUserIds(@Param("corpId") String corpId,
            @Param("contactIds") Collection<String> contactIds, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /**
     * Returns only member ids for the one contact instead of full rows; the list is empty, not
     * null, when none match.
     */
    List<String> queryValidWeworkUserIds(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /** weworkUserId -> 在 [startTime, endTime] 内添加的客户 contactId */
    @MapF2L
    Map<String, List<String>> queryWeworkUserContactMap(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds, @Param("startTime") Date startTime, @Param("endTime") Date endTime);
    /** 成员们 weworkUserIds 的客户中昵称或备注含 query 的 */
    Set<String> selectContactIdsByCorpIdAndQuery(@Param("corpId") String corpId, @Param("query") String query, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 成员 weworkUserId 在 [startTime, endTime] 内添加的客户 */
    Set<String> selectContactIdByCustomerQueryParams(ContactQueryParams queryParams);
    /**
     * 在职成员（weworkUserNum 时为该成员）的在册客户，按昵称或备注、标签筛选，不含 [allocStartTime, allocEndTime]
     * 内已发起在职分配、仍在接替中的客户；分页
     */
    List<ContactRelationDto> selectByContactQueryParams(ContactQueryParams queryParams);
    int getCountByQueryParams(ContactQueryParams queryParams);
    /** 成员的在册客户数 */
    int getContactCountByCorpIdAndWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId);
    /** 成员们的客户关系数（同一客户被几个成员添加就算几次） */
    int queryWeworkContactRepeatTotal(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 成员们的客户数（去重） */
    int queryWeworkContactTotal(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 成员编号 -> 时间段内该成员新加的客户数 */
    @MapF2F
    Map<String, Integer> getTodayWeworkCustomerCount(@Param("bizId") Long bizId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                                     @Param("startTime") Date startTime, @Param("endTime") Date endTime);
    /** 员工-客户关系列表（带客户昵称、头像、企业简称），按条件过滤，空条件不过滤 */
    List<ContactRelationDto> queryContactRelationList(ContactRelationParams params);
    /**
     * Takes the same ContactRelationParams type as queryContactRelationList and
     * queryContactRelations, so the filter object built for a list call can be passed here to get
     * a matching count.
     */
    int queryContactRelationCount(ContactRelationParams params);
    /** 同 queryContactRelationList 的条件，只取员工与客户 */
    List<WeworkUserContactDto> queryContactRelations(ContactRelationParams params);
    /** 客户与各员工的关系，含已删除的 */
    List<WeworkContactRelation> queryContactOfWeworkUsers(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /**
     * 员工（为空时任一员工）与客户的关系，有效的在前；valid 为 1 时只查未删除的
     */
    WeworkContactRelation queryWeworkContactDetail(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                                                   @Param("contactId") String contactId, @Param("valid") Integer valid);
    /** 员工与客户的关系（最近一条，含已删除的） */
    WeworkContactRelation get(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("contactId") String contactId);
    /**
     * tagCount is a primitive int, so it can never arrive as null. The returned int is the row
     * count MyBatis reports for the statement, which a caller can compare with zero to learn that
     * no relation matched the three keys.
     */
    int updateTagCount(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                       @Param("contactId") String contactId, @Param("tagCount") int tagCount);
    /** 按 corpId、weworkUserId、contactId 更新各关系的 tagCount */
    int batchUpdateTagCount(@Param("list") List<WeworkContactRelation> list);
    /** 员工与客户的有效关系数 */
    int queryExternalUserRelation(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("contactId") String contactId);
    /** 员工的客户（昵称或备注含 query，可限定 contactIds） */
    List<UserContactInfo> queryByWeworkUserIdAndQuery(@Param("useAgent") Integer useAgent, @Param("corpId") String corpId,
                                                      @Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId,
                                                      @Param("query") String query, @Param("contactIds") Collection<String> contactIds);
    /** 给定的员工-客户对中仍是好友的；onlyVip 为 1 时只取开通 vip 的员工 */
    List<ContactWeworkPair> queryRemainRelation(@Param("corpId") String corpId, @Param("pairs") List<ContactWeworkPair> pairs,
                                                @Param("onlyVip") Integer onlyVip);
    /** 员工与这些客户的关系，含已删除的 */
    List<WeworkContactRelation> selectByCorpIdAndContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds,
                                                            @Param("weworkUserId") String weworkUserId);
    /**
     * Scoped by the numeric bizId rather than a corpId string, like
     * queryIsAddedFriendByContactIdsAndAddTime and queryListByContactIds. A caller holding only a
     * corpId cannot pass it here.
     */
    List<WeworkContactRelation> queryByBizIdAndContactIds(@Param("bizId") Long bizId, @Param("contactIds") Collection<String> contactIds);
    /** 商户下这些客户在时间段内（任一端可空）加的好友关系 */
    List<WeworkContactRelation> queryIsAddedFriendByContactIdsAndAddTime(@Param("bizId") Long bizId, @Param("contactIds") Collection<String> contactIds,
                                                                         @Param("startTime") Date startTime, @Param("endTime") Date endTime);
    /** 这些客户的全部好友关系，含已删除的和僵尸粉 */
    List<WeworkContactRelation> queryByCorpIdAndAllContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** 这些（成员编号, 客户）的好友关系，含已删除的和僵尸粉；isZombieFans、isDeleted 为空时按 0 */
    List<WeworkContactRelationDto> queryContactRelationByPair(@Param("corpId") String corpId,
                                                              @Param("pairs") Collection<ContactWeworkNumPair> pairs);
    /** 给定的员工-客户对（未删除的关系）的客户信息和备注；nameQuery 非空时按客户名或备注模糊匹配 */
    List<UserContactInfo> queryContactInfoByWeworkUserIdAndNameQuery(@Param("corpId") String corpId,
                                                                     @Param("nameQuery") String nameQuery,
                                                                     @Param("pairs") List<ContactWeworkPair> pairs);

    /** 企业下 unionid 为这些值的客户关系（未删除） */
    List<WeworkContactRelation> selectByUnionIds(@Param("corpId") String corpId, @Param("unionIds") Collection<String> unionIds);
    int batchInsert(java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkContactRelation> list);
    /** 逻辑删除，updateBy 为操作人 */
    int logicDeleteByIds(@org.apache.ibatis.annotations.Param("ids") java.util.Collection<Long> ids, @org.apache.ibatis.annotations.Param("updateBy") long updateBy);
    /**
     * Takes only corpId and member ids, so it cannot narrow to particular contacts.
     * WeworkDepartmentUserMapper.delDepartmentUserByUser and WeworkUserMapper.delWeworkUsers take
     * the same (corpId, weworkUserIds) shape.
     */
    int delByWeworkUserIds(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /**
     * The old weworkUserId and newUserId are adjacent Strings, so a swapped call still compiles.
     * WeworkDepartmentUserMapper and WeworkUserMapper declare updateWeworkUserId with the same
     * three parameters, so one member-id change can be passed unchanged to each.
     */
    int updateWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);
    /** 企业未删除的（成员, 客户） */
    java.util.List<com.syrizo.scrm.dal.wework.dto.WeworkUserIdContactIdDto> selectExistRelationByCorpId(@org.apache.ibatis.annotations.Param("corpId") String corpId);
    /** 给定（成员, 客户）的关系，含已删除的 */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkContactRelation> queryByWeworkUserIdAndContactId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("pairs") java.util.List<com.syrizo.scrm.dal.wework.dto.WeworkUserIdContactIdPair> pairs);
    /** 给定成员的、客户还没有增强版 id（wework_contact.wework_digit_id）的关系 */
    int selectNoDigitIdRelationCount(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /**
     * Paged twin of selectNoDigitIdRelationCount, with the same corpId and weworkUserIds plus a
     * PageDto bound as pageDto, whose properties the statement reads through that prefix. Taking
     * the count first tells a caller how many pages to walk.
     */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkContactRelation> selectNoDigitIdRelation(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds, @org.apache.ibatis.annotations.Param("pageDto") com.syrizo.common.sqlbuilder.dto.PageDto pageDto);
    /** 名称或备注含给定文字的客户的 contact_id */
    java.util.List<String> selectByCorpIdAndName(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("name") String name);

    /** 成员与这些联系人的未删除关系 */
    List<WeworkContactRelation> queryListByContactIds(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId, @Param("contactIds") Collection<String> contactIds);

    /** 商户的全部关系(含已删除的) */
    List<WeworkContactRelation> selectAllRelationsByBizId(@Param("bizId") Long bizId);

    /**
     * 这些（成员编号, 客户）对的客户信息与备注，每个客户一条；nameQuery 不为空时只要客户名或备注含它的
     */
    List<UserContactInfo> queryContactInfoByWeworkUserNumAndNameQuery(@Param("corpId") String corpId, @Param("nameQuery") String nameQuery,
                                                                      @Param("pairs") Collection<ContactWeworkNumPair> pairs);

    /** 这些成员的好友中没有任何标签的客户 id */
    Set<String> selectNoneTagContact(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);

    /** 按条件查好友关系（未删除的） */
    List<WeworkContactRelation> selectRelationsByQueryParams(com.syrizo.scrm.dal.wework.dto.RelationQueryParams params);

    /** 这些成员的全部好友关系（未删除的），去掉排除的客户；onlyVip 1 只要 vip 成员的，2 只要非 vip 成员的 */
    List<WeworkContactRelation> selectByCorpIdAndWeworkUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds,
                                                               @Param("excludeContactIds") Collection<String> excludeContactIds,
                                                               @Param("onlyVip") Integer onlyVip);
}
