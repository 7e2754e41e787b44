/*
 * Mapper for fission join records and the statistics built on them. Single-customer lookups take
 * corpId, planId and contactId; analytics take corpId, planNum and an optional time range. Most
 * page queries take a pageDto and pair with a count method that takes the same filters without it.
 * The map queries that take channel ids, member numbers or contact ids fit a page already fetched.
 * queryChannelIncrementCount, queryChannelDelCount and queryWeworkUserContactIncrementCount take
 * no id list. A key missing from a returned map gives null from Map.get, which must not be unboxed
 * directly.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.dto.BasicStatisticDto;
import com.syrizo.scrm.dal.marketing.dto.ChannelAnalyzeDto;
import com.syrizo.scrm.dal.marketing.dto.ContactAnalyzeDto;
import com.syrizo.scrm.dal.marketing.dto.ContactBoostDetailDto;
import com.syrizo.scrm.dal.marketing.dto.ContactHelpDetailDto;
import com.syrizo.scrm.dal.marketing.dto.DayContactCountDto;
import com.syrizo.scrm.dal.marketing.dto.HierarchicalDataDto;
import com.syrizo.scrm.dal.marketing.dto.MemberAnalyzeDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 裂变活动的参与记录（is_deleted=1 为已流失）。统计按活动编号 planNum，时间段为参与时间（create_time），两端可空
 */
public interface MarketingJoinMapper extends Mapper<MarketingJoin> {

    /** 客户的层级 */
    Integer getPlevelByCorpIdPlanIdAndContactId(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                @Param("contactId") String contactId);

    /** 客户生成过的海报 */
    String selectBgResultUrlByCorpIdPlanIdAndContactId(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                       @Param("contactId") String contactId);

    /** 客户在活动的参与记录（含已流失的） */
    MarketingJoin selectByCorpIdPlanIdAndContactId(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                   @Param("contactId") String contactId);

    /** 按助力人数从多到少、同数时先参与的在前的排名 */
    Integer queryRank(@Param("planId") Long planId, @Param("id") Long id, @Param("addCount") Integer addCount);

    /** 客户的助力成功人数；没参与时为 null */
    Integer queryCountContact(@Param("corpId") String corpId, @Param("contactId") String contactId, @Param("planId") Long planId);

    /** 给客户助力成功的好友（有效的），新加的在前 */
    List<ContactHelpDetailDto> queryContactDetails(@Param("corpId") String corpId, @Param("contactId") String contactId,
                                                   @Param("planId") Long planId);

    /** 助力榜：有助力的客户，助力多的在前 */
    List<ContactBoostDetailDto> queryBosstList(@Param("corpId") String corpId, @Param("planId") Long planId);

    /** 参与客户数，条件见 BasicStatisticDto */
    int getCountByParams(BasicStatisticDto params);

    /** 参与客户（contactIds 不参与） */
    Set<String> getJoinContactIds(BasicStatisticDto params);

    /** 仍在活动中（未流失）的一阶客户数 */
    int getLevelOneCount(@Param("corpId") String corpId, @Param("planNum") String planNum);

    /** 已流失客户数 */
    int getDelWeworkUserCount(@Param("corpId") String corpId, @Param("planNum") String planNum);

    /** 层级数 */
    int countHierarchicalData(@Param("corpId") String corpId, @Param("planNum") String planNum,
                              @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 各层级的人数及占比，按层级排 */
    List<HierarchicalDataDto> queryHierarchicalData(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                    @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                    @Param("pageDto") PageDto pageDto);

    /** 每天的参与客户数（date 为当天 0 点），按天排 */
    List<DayContactCountDto> queryDayContactCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                  @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                  @Param("pageDto") PageDto pageDto);

    /**
     * Counterpart of queryDayContactCount: same corpId, planNum, startTime and endTime, but no
     * pageDto, so it yields the total behind that paged list. Change the filters of both together,
     * or page counts drift from the rows. For example, a total of 23 at a page size of 10 means
     * pages of 10, 10 and 3. A count that ignored endTime while the list used it would advertise
     * pages that come back empty.
     */
    int countDayContactCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                             @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 参与客户数（含已流失） */
    Integer queryFunnelTotalCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                  @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 净增客户数：未流失的新客户 */
    Integer queryFunnelIncrementCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                      @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 各渠道的参与客户数、有效分享人数（有人助力成功的客户）；不分页，按渠道 id 取用 */
    List<ChannelAnalyzeDto> queryChannelAnalyzeInfo(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                    @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                    @Param("pageDto") PageDto pageDto);

    /** 渠道 id -> 一阶客户数 */
    @MapF2F
    Map<Long, Integer> queryChannelLevel1Count(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                               @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                               @Param("channelIds") Collection<Long> channelIds);

    /** 渠道 id -> 净增客户数 */
    @MapF2F
    Map<Long, Integer> queryChannelIncrementCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                  @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 渠道 id -> 流失客户数 */
    @MapF2F
    Map<Long, Integer> queryChannelDelCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                            @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 各成员来源的参与客户数、有效分享人数，按成员编号排、分页 */
    List<MemberAnalyzeDto> queryMemberAnalyzeInfo(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                  @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                  @Param("pageDto") PageDto pageDto);

    /**
     * Counterpart of queryMemberAnalyzeInfo, with the same four filters and no pageDto. The member
     * numbers on a page from that list are what queryWeworkUserNumLevel2Count takes, so its map
     * covers only that page. queryWeworkUserContactIncrementCount takes no member numbers. A page
     * member absent from either map gives null on lookup.
     */
    int countMemberAnalyzeInfo(@Param("corpId") String corpId, @Param("planNum") String planNum,
                               @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 成员编号 -> 一阶客户数（服务按一阶客户数算裂变率） */
    @MapF2F
    Map<String, Integer> queryWeworkUserNumLevel2Count(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                       @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                       @Param("weworkUserNums") Collection<String> weworkUserNums);

    /** 成员编号 -> 净增客户数 */
    @MapF2F
    Map<String, Integer> queryWeworkUserContactIncrementCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                              @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 参与客户，contactQuery 模糊匹配客户昵称；新参与的在前 */
    List<ContactAnalyzeDto> queryContactAnalyzeDto(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                   @Param("contactQuery") String contactQuery, @Param("startTime") Date startTime,
                                                   @Param("endTime") Date endTime, @Param("pageDto") PageDto pageDto);

    /**
     * Counterpart of queryContactAnalyzeDto, taking the same contactQuery and time range without
     * pageDto. Pass the identical contactQuery to both calls. If the list is filtered by a
     * nickname fragment and the count is not, the total exceeds the rows the pages can return. The
     * contact ids from a page are what queryAvailableShareCount takes to attach help counts to
     * each row.
     */
    int countContactAnalyzeDto(@Param("corpId") String corpId, @Param("planNum") String planNum,
                               @Param("contactQuery") String contactQuery, @Param("startTime") Date startTime,
                               @Param("endTime") Date endTime);

    /**
     * 客户 -> 有效助力人数：type 0 为时间段内仍有效的助力（助力成功且未失效），type 1 为历来助力成功的（含已失效的）
     */
    @MapF2F
    Map<String, Integer> queryAvailableShareCount(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                  @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                  @Param("type") Integer type, @Param("contactIds") Collection<String> contactIds);

    /** 给客户助力的好友：type 1 助力有效，2 助力失败或已失效，null 全部；按加好友时间倒序 */
    List<ContactHelpDetailDto> queryContactHelpDetail(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                      @Param("contactId") String contactId, @Param("type") Integer type,
                                                      @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                      @Param("pageDto") PageDto pageDto);

    /**
     * Counterpart of queryContactHelpDetail for one contactId, with the same type and time range
     * and no pageDto. type keeps the meaning given on the list query. Counting with null while
     * listing with 1 would mix failed and expired help into the total, so both calls need the same
     * type value.
     */
    int countContactHelpDetail(@Param("corpId") String corpId, @Param("planNum") String planNum,
                               @Param("contactId") String contactId, @Param("type") Integer type,
                               @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * Finds a join record by corpId and a QR code state string. Because the method returns a
     * single object, MyBatis returns null when nothing matches and throws when more than one row
     * matches. A state should therefore identify at most one record per corp.
     */
    MarketingJoin queryByQrcodeState(@Param("corpId") String corpId, @Param("state") String state);
}
