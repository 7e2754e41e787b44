/*
 * Declares MyBatis statements over remark mobile numbers that members record for external contacts
 * (WeworkContactMobile rows), on top of tk.mybatis's generic CRUD. It reads by corp, contact,
 * member or mobile, searches by keyword and pages contact ids, inserts in batch, and flags rows as
 * deleted. Most of those deletes bind an updateBy. Several reads differ only in how far they
 * narrow by member: none, one weworkUserId, or a collection of them.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.wework.dto.ContactDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactMobileMapper extends Mapper<WeworkContactMobile> {
    /** 有备注手机号的客户数 */
    Integer selectContactCountByCorpId(@Param("corpId") String corpId);
    /**
     * Returns one page of contact id Strings rather than rows. selectContactCountByCorpId takes
     * the same corpId and gives the total needed to page through them.
     */
    List<String> selectContactsByCorpId(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /**
     * No member filter. selectByCorpIdContactIds narrows to one weworkUserId and
     * selectByCorpIdAndContactIdsAndWeworkUserIds to a collection of them.
     */
    List<WeworkContactMobile> queryByCorpIdAndContactIdList(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** 成员 weworkUserId 的客户中备注手机号含 query 的 */
    Set<String> selectContactIdsByQueryParams(ContactQueryParams queryParams);
    /** 接替成员们 takeoverUserIds 的客户中备注手机号含 query 的 */
    Set<String> selectTakeoverContactIdsByQueryParams(ContactQueryParams queryParams);
    List<WeworkContactMobile> selectByCorpIdContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds, @Param("weworkUserId") String weworkUserId);
    /**
     * Takes several members at once, so rows from different members for the same contact come back
     * together in one List.
     */
    List<WeworkContactMobile> selectByCorpIdAndContactIdsAndWeworkUserIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 这些客户的有效备注手机号 */
    List<WeworkContactMobile> queryByCorpIdAndContactIds(@Param("corpId") String corpId, @Param("contactIds") List<String> contactIds);
    /** 成员给客户的有效备注手机号 */
    List<WeworkContactMobile> queryContactMobiles(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                                                  @Param("contactId") String contactId);
    /** 成员们给客户们的有效备注手机号 */
    List<WeworkContactMobile> queryRemarkMobileList(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                                    @Param("weworkUserIds") List<String> weworkUserIds, @Param("contactIds") List<String> contactIds);
    /** 别的客户（不是 contactId）备注了该手机号时，那个客户；没有时为 null */
    ContactDto queryRemarkMobileUse(@Param("corpId") String corpId, @Param("contactId") String contactId, @Param("mobile") String mobile);
    /** 成员给客户的备注手机号；isDeleted 为空时不限 */
    Set<String> queryRemarkMobiles(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                                   @Param("contactId") String contactId, @Param("isDeleted") Integer isDeleted);
    /** 成员给客户的有效备注手机号 */
    Set<String> selectContactMobilesByParams(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                                             @Param("contactId") String contactId);
    /**
     * The rows are bound as list, the name the SQL's foreach must use.
     */
    int batchInsert(@Param("list") List<WeworkContactMobile> list);
    /** 逻辑删除成员给客户的这些备注手机号 */
    int delByMobiles(@Param("corpId") String corpId, @Param("updateBy") Long updateBy, @Param("weworkUserId") String weworkUserId,
                     @Param("contactId") String contactId, @Param("mobiles") Collection<String> mobiles);

    /** 企业下备注了这些手机号的记录（未删除） */
    List<WeworkContactMobile> batchSelectByMobiles(@Param("corpId") String corpId, @Param("mobiles") Collection<String> mobiles);

    /**
     * Flags rows by primary key and stores updateBy. delByMobiles and delAllMobiles select their
     * rows by member, contact and mobile instead.
     */
    int logicDeleteByIds(@Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy);
    /**
     * Takes no updateBy, unlike logicDeleteByIds, delByMobiles and delAllMobiles, so no deleting
     * user is passed to this statement.
     */
    int delByWeworkUserIds(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /**
     * Has the same (corpId, weworkUserId, newUserId) shape as
     * WeworkChatRoomRelationMapper.updateMemberId. Each is its own statement, so moving a user id
     * across tables takes a call to each.
     */
    int updateWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);
    /** 逻辑删除成员给客户的所有备注手机号 */
    int delAllMobiles(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("updateBy") long updateBy, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("contactId") String contactId);
}
