/*
 * Declares MyBatis statements over external contact rows (WeworkContact) on top of tk.mybatis's
 * generic CRUD. Lookups run by corpId or bizId together with a contact id, mobile, unionId,
 * customerNum or weworkDigitId, singly or in batches. Searches find contacts by keyword among
 * those of one or several members. There are distinct and time-range counts, paged lists each
 * paired with a count query over the same filters, and writes for customer numbers and
 * follow-member counts. Methods marked @MapF2F return id-keyed Maps instead of rows. useAgent and
 * decryptCorpId parameters give some statements a second way to scope data besides a plain corpId.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.wework.dto.TelContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactMapper extends Mapper<WeworkContact> {
    /**
     * Single-row lookup by corpId and contactId. It returns null when absent, and MyBatis throws
     * TooManyResultsException when more than one row matches.
     */
    WeworkContact queryContactByContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /**
     * Returns rows as a List. queryContactNameMap and queryContactCorpNameMap take the same corpId
     * and contactIds but return id-keyed Maps.
     */
    List<WeworkContact> queryWeworkContactList(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** contactId -> 客户的企业名称 */
    @MapF2F
    Map<String, String> queryContactCorpNameMap(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /**
     * Pages through a corp's contacts using only a PageDto, with no keyword or member filter.
     */
    List<WeworkContact> contactPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /**
     * Same single-row contract as queryContactByContactId, with bizId also bound for the SQL.
     */
    WeworkContact queryWeworkContact(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("contactId") String contactId);
    /** contactId -> name */
    @MapF2F
    Map<String, String> queryContactNameMap(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /**
     * The rows are bound as list for the SQL to iterate. The int is the update count MyBatis
     * returns.
     */
    int batchUpdateCustomer(@Param("list") List<WeworkContact> list);
    /**
     * Writes customerNum for one corpId and contactId pair. queryContact and
     * queryContactCustomerNum read it back by customer number and by contact id.
     */
    int setCustomerNum(@Param("corpId") String corpId, @Param("contactId") String contactId, @Param("customerNum") String customerNum);
    /**
     * Takes the same corpId and contactIds inputs as queryWeworkContactList and also returns a
     * List of rows.
     */
    List<WeworkContact> selectByCorpIdAndContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** 企业的某个客户（含已删除的） */
    WeworkContact selectByCorpIdAndContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /** 成员 weworkUserId 的客户中昵称或备注含 query 的 */
    Set<String> selectContactIdsByQueryParams(ContactQueryParams queryParams);
    /** 接替成员们 takeoverUserIds 的客户中昵称或备注含 query 的 */
    Set<String> selectTakeoverContactIdsByQueryParams(ContactQueryParams queryParams);
    /** 成员们 weworkUserIds 的客户中昵称或备注含 query 的 */
    Set<String> selectByCorpIdAndQuery(@Param("corpId") String corpId, @Param("query") String query, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 成员在某天添加、备注为 remark 的客户 id */
    List<String> queryContactId(@Param("corpId") String corpId, @Param("remark") String remark,
                                @Param("weworkUserId") String weworkUserId, @Param("addDate") Date addDate);
    /** corpId -> 企业的客户数（去重） */
    @MapF2F
    Map<String, Integer> queryCorpDistinctTotalContact(@Param("corpIds") Collection<String> corpIds);
    /** 企业的客户数（去重） */
    int queryTotalCountByCorpId(@Param("corpId") String corpId);
    /** 客户中心客户编号对应的客户 */
    WeworkContact queryContact(@Param("corpId") String corpId, @Param("customerNum") String customerNum);
    /** 商户下这些客户中与成员 weworkUserId（为空时不限）仍是好友的 */
    List<WeworkContact> queryWeworkContactByUser(@Param("useAgent") Integer useAgent, @Param("bizId") Long bizId,
                                                 @Param("weworkUserId") String weworkUserId, @Param("contactIds") List<String> contactIds);
    /** 成员的客户中昵称或备注含 query 的 */
    List<WeworkContact> queryByWeworkUserIdNameQuery(@Param("corpId") String corpId, @Param("bizId") Long bizId,
                                                     @Param("weworkUserId") String weworkUserId, @Param("query") String query);
    /** 成员们 weworkUserIds 的客户（昵称含 query），分页 */
    List<WeworkContact> contactList(@Param("corpId") String corpId, @Param("bizId") Long bizId, @Param("query") String query,
                                    @Param("weworkUserIds") Set<String> weworkUserIds, @Param("pageDto") PageDto pageDto);
    /**
     * Count companion of contactList, with the same corpId, bizId, query and weworkUserIds but no
     * PageDto. The return type is Integer rather than int, so a null from the SQL is passed back
     * instead of making MyBatis reject it for a primitive return.
     */
    Integer contactListCount(@Param("corpId") String corpId, @Param("bizId") Long bizId, @Param("query") String query,
                             @Param("weworkUserIds") Set<String> weworkUserIds);
    /** 同 contactList，代开发企业的数据在 corpId 或解密后的 decryptCorpId 下 */
    List<WeworkContact> agentContactList(@Param("corpId") String corpId, @Param("decryptCorpId") String decryptCorpId,
                                         @Param("bizId") Long bizId, @Param("query") String query,
                                         @Param("weworkUserIds") Set<String> weworkUserIds, @Param("pageDto") PageDto pageDto);
    /**
     * Count for agentContactList. It takes the same five filters without a PageDto and, like the
     * list, binds both corpId and decryptCorpId.
     */
    Integer agentContactListCount(@Param("corpId") String corpId, @Param("decryptCorpId") String decryptCorpId,
                                  @Param("bizId") Long bizId, @Param("query") String query, @Param("weworkUserIds") Set<String> weworkUserIds);
    /** 手机号或备注手机号为 mobile 的客户 */
    WeworkContact getByCorpIdAndMobile(@Param("corpId") String corpId, @Param("mobile") String mobile);
    /**
     * Batch form of getByCorpIdAndMobile. Because it returns a List, several contacts sharing a
     * mobile all come back, whereas the single-result method throws TooManyResultsException in
     * that case.
     */
    List<WeworkContact> getByCorpIdAndMobiles(@Param("corpId") String corpId, @Param("mobiles") Collection<String> mobiles);
    /** contactId -> customerNum */
    @MapF2F
    Map<String, String> queryContactCustomerNum(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** weworkDigitId -> contactId */
    @MapF2F
    Map<String, String> queryContactIdByWeworkDigitId(@Param("bizId") Long bizId, @Param("weworkDigitIds") Collection<String> weworkDigitIds);
    /** contactId -> weworkDigitId */
    @MapF2F
    Map<String, String> queryWeworkDigitIdByContactId(@Param("bizId") Long bizId, @Param("contactIds") Collection<String> contactIds);
    /**
     * Single result: null when no contact has that unionId in the corp, and
     * TooManyResultsException when several do.
     */
    WeworkContact selectByCorpIdAndUnionId(@Param("corpId") String corpId, @Param("unionId") String unionId);
    /**
     * Scoped by bizId rather than corpId; queryWeworkContactList takes contact ids under a corpId.
     */
    List<WeworkContact> queryWeworkContactByContactIds(@Param("bizId") Long bizId, @Param("contactIds") Collection<String> contactIds);
    /** 客户编号对应的外部联系人的 unionid */
    String queryUnionIdByBizIdAndCustomerNum(@Param("bizId") Long bizId, @Param("customerNum") String customerNum);
    /** 这些手机号里，已是企业（任一成员）客户的 */
    Set<String> selectMobilesByCorpIdAndMobiles(@Param("corpId") String corpId, @Param("mobiles") Collection<String> mobiles);

    /** 成员的手机号为 mobile 的客户（仍是好友），最近加的一个；没有时为 null */
    TelContactRelation selectByCorpIdWeworkUserIdAndMobile(@Param("corpId") String corpId,
                                                           @Param("weworkUserId") String weworkUserId,
                                                           @Param("mobile") String mobile);

    /** 商户下 unionid 为这些值的客户（未删除） */
    List<WeworkContact> selectByUnionId(@Param("bizId") Long bizId, @Param("unionIds") Collection<String> unionIds);

    /** 商户在时间段内新增的客户数 */
    Long getCountByTime(@Param("bizId") Long bizId, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 商户在时间段内新增、且有成员备注了手机号的客户数 */
    Long getRemarkedMobileCountByTime(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                      @Param("startTime") Date startTime, @Param("endTime") Date endTime);
    int batchInsert(java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkContact> list);
    /** 客户的跟进成员数 */
    int updateWeworkUserCount(@org.apache.ibatis.annotations.Param("list") java.util.List<com.syrizo.scrm.dal.wework.dto.ContactWeworkUserDto> list);
    /**
     * Single-contact form of updateWeworkUserCount. count is a primitive int, so it is always
     * bound as a number and never null.
     */
    int updateSingleContactWeworkUserCount(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("contactId") String contactId, @org.apache.ibatis.annotations.Param("count") int count);

    /** 企业下营销宝id 为 weworkDigitId 的联系人 */
    WeworkContact queryContactByDigitId(@Param("corpId") String corpId, @Param("weworkDigitId") String weworkDigitId);
}
