/*
 * Declares the MyBatis statements for marketing plans on top of tk.mybatis's generic Mapper, which
 * already supplies select, insert, update and delete by primary key or by entity. The methods here
 * add lookups by corp, id, num or name. They also add list and count pairs for paging plain,
 * fission and room plans, enable switches, and an id-to-name map. Each @Param name is the key the
 * mapped statement reads, so a parameter can't be renamed here without the statement changing too.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.dto.FissionListDto;
import com.syrizo.scrm.dal.marketing.dto.FissionListRes;
import com.syrizo.scrm.dal.marketing.dto.MarketingPlanListItenDto;
import com.syrizo.scrm.dal.marketing.dto.QueryPlanListParams;
import com.syrizo.scrm.dal.marketing.dto.RoomPlanListQuery;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingPlanMapper extends Mapper<MarketingPlan> {
    /**
     * Returns the matching plans of one corp as a list; MyBatis hands back an empty list, not
     * null, when no row matches.
     */
    List<MarketingPlan> queryPlanByCorpId(@Param("corpId") String corpId);
    /**
     * Binds both corpId and the ids collection by name, so the mapped statement can limit the
     * lookup to the corp as well as the id set.
     */
    List<MarketingPlan> queryByIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    /** corp 下同类型、同名的计划（未删除）数；planId 不为 null 时不算它自己 */
    int queryMarketingPlanName(@Param("corpId") String corpId, @Param("name") String name, @Param("planId") Long planId,
                               @Param("type") Integer type);

    /**
     * Takes the same QueryPlanListParams object as queryMarketingPlanList, so one filter object
     * can drive both a page and its total; the int is the matching row count.
     */
    int queryMarketingPlanListCount(QueryPlanListParams params);

    /** 计划列表（未删除），新建的在前 */
    List<MarketingPlanListItenDto> queryMarketingPlanList(QueryPlanListParams params);

    /** 开启或关闭计划 */
    int marketingIsEnableControl(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("userId") Long userId,
                                 @Param("num") String num, @Param("isEnabled") Integer isEnabled);

    /** 这些编号的计划（含已删除的） */
    List<MarketingPlan> queryByNums(@Param("nums") Collection<String> nums);

    /**
     * Returns a single entity: MyBatis yields null when no row matches and throws
     * TooManyResultsException if the statement returns more than one.
     */
    MarketingPlan selectByNum(@Param("num") String num);

    /** 裂变活动（未删除）数，条件见 FissionListRes */
    int queryFissionPlanCount(FissionListRes params);

    /** 裂变活动列表（未删除），新建的在前 */
    List<FissionListDto> queryFissionPlanList(FissionListRes params);

    /** 可发送的裂变活动（启用、进行中、未到期）数：名称模糊匹配，userIds 创建，有成员 weworkUserNum；为 null 的条件不参与 */
    int queryEnableSendFissionPlanCount(@Param("corpId") String corpId, @Param("name") String name,
                                        @Param("userIds") Collection<Long> userIds, @Param("weworkUserNum") String weworkUserNum);

    /**
     * List counterpart of queryEnableSendFissionPlanCount, with the same four filters plus
     * pageDto; the page and the total agree only if both calls get identical filter values.
     */
    List<MarketingPlan> queryEnableSendFissionPlanList(@Param("corpId") String corpId, @Param("name") String name,
                                                       @Param("userIds") Collection<Long> userIds, @Param("weworkUserNum") String weworkUserNum,
                                                       @Param("pageDto") PageDto pageDto);

    /** 成员 weworkUserNum 参与的有效（启用、进行中、未到期）裂变活动，新建的在前 */
    List<MarketingPlan> selectSidebarFriendFissionPlans(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
                                                        @Param("name") String name, @Param("offset") Integer offset,
                                                        @Param("pageSize") Integer pageSize);

    /**
     * Count counterpart of selectSidebarFriendFissionPlans: it takes the same corp, member and
     * name filters but no offset or pageSize.
     */
    int getSidebarFriendFissionPlanCount(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
                                         @Param("name") String name);

    /** 一页群活动（未删除），新建的在前；条件见 RoomPlanListQuery */
    List<MarketingPlan> queryMarketingRoomPlan(RoomPlanListQuery query);

    /**
     * Total for queryMarketingRoomPlan, built from the same RoomPlanListQuery so that filters and
     * paging come from one object.
     */
    int queryMarketingRoomPlanCount(RoomPlanListQuery query);

    /** 开启或关闭编号为 num 的计划 */
    int updatePlanEnable(@Param("num") String num, @Param("isEnabled") Integer isEnabled, @Param("corpId") String corpId);
    /** 计划id -> 名称（含已删除的） */
    @MapF2F
    Map<Long, String> getPlanIdNameMap(@Param("ids") Collection<Long> ids);
}
