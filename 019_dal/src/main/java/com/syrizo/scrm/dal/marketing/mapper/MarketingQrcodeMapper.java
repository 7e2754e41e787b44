/*
 * Declares MyBatis statements for plan live codes, whose is_sync flag marks what still has to be
 * pushed out. The writes insert codes, flag a group's codes for re-sync, and delete codes by id,
 * group, channel or whole plan. The reads fetch codes by plan, group, channel, state, region or
 * id, and include the not-yet-synced codes of a plan.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.dto.PlanGroupQrcodeDto;
import com.syrizo.scrm.dal.marketing.dto.PlanQrcodeDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 计划的活码；is_sync = 0 的活码等着（经 kafka）同步到企业微信：新增、修改成员或删除
 */
public interface MarketingQrcodeMapper extends Mapper<MarketingQrcode> {

    /** 计划渠道下这些（不按权重分配的）分组的活码：state 和分组名 */
    List<PlanGroupQrcodeDto> getNoAllocTypePlanGroupQrcodeInfo(@Param("planId") Long planId, @Param("channelId") Long channelId,
                                                               @Param("groupIds") Collection<Long> groupIds);

    /** 分组成员（权重分配）的活码 state */
    String queryStateByGroupUserId(@Param("groupUserId") Long groupUserId);

    /** 这些分组的活码标为未同步，让它们按分组的新成员重新同步 */
    int updateMarktingQrcodeByGroup(@Param("userId") Long userId, @Param("planId") Long planId,
                                    @Param("planGroupIds") Collection<Long> planGroupIds);

    /**
     * Bulk insert of live codes in one statement; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<MarketingQrcode> list);

    /** 删除（并标为未同步，好删掉企业微信那边的） */
    int delMarketingQrcodeByIds(@Param("userId") Long userId, @Param("ids") Collection<Long> ids);

    /**
     * Deletes the live codes of the given groups in one plan and records userId. By contrast,
     * updateMarktingQrcodeByGroup keeps the codes and only flags them for re-sync.
     */
    int delMarketingQrcodeByGroup(@Param("userId") Long userId, @Param("planId") Long planId,
                                  @Param("planGroupIds") Collection<Long> planGroupIds);

    /**
     * Same deletion as delMarketingQrcodeByGroup, but selected by channels of the plan instead of
     * by groups.
     */
    int delMarketingQrcodeByChannel(@Param("userId") Long userId, @Param("planId") Long planId,
                                    @Param("channelIds") Collection<Long> channelIds);

    /**
     * Deletes the plan's live codes in one call, recording userId; the int is the affected-row
     * count.
     */
    int delMarketingQrcodeByPlan(@Param("userId") Long userId, @Param("planId") Long planId);

    /** state 对应的活码（bizId 为 null 时不限商户） */
    MarketingQrcode queryMarketingQrcodeByState(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("state") String state);

    /** 计划里未同步的活码 id（含已删除的） */
    List<Long> queryMarketingQrcodeIdByPlan(@Param("planId") Long planId);

    /** 计划里未同步的活码 */
    List<MarketingQrcode> queryConfigQrcodeNotSync(@Param("planId") Long planId);

    /** 计划的活码 */
    List<MarketingQrcode> getPlanGroupQrcodeByPlanId(@Param("planId") Long planId);

    /** 计划的全部活码：各分组、各区域的，含已删除的 */
    List<MarketingQrcode> getPlanGroupQrcodeByPlanIdAll(@Param("planId") Long planId);

    /** 商户下这些计划的活码 id */
    Set<Long> queryMarketingQrcodeIdByPlanIds(@Param("bizId") Long bizId, @Param("planIds") Collection<Long> planIds);

    /**
     * Looks codes up by id alone, with no corp or plan in its parameters; an empty list comes back
     * when none match.
     */
    List<MarketingQrcode> selectByIds(@Param("ids") Collection<Long> ids);

    /** 裂变计划渠道的活码 */
    MarketingQrcode queryFriendFissionQrcode(@Param("planId") Long planId, @Param("channelId") Long channelId);

    /** 区域获客计划渠道下已生成的活码（未删除），带区域的位置 */
    List<PlanQrcodeDto> queryRegionPlanQrcodeList(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                  @Param("channelId") Long channelId);
}
