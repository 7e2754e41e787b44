/*
 * Holds the settings of a regional acquisition plan and checks them in place before use.
 * checkParams first fills defaults for a missing initial count, online type, template type and
 * add-friend limit. It then checks the name and the statistic type, plus the branch picked by the
 * online type: all-day mode needs members and an auto-pass config, and time-slot mode needs work
 * cycles whose times do not clash. It calls the nested DTOs' own checkParams and reports failures
 * either as IllegalArgumentException from Guava Preconditions or as BusinessException with
 * PARAM_ERROR. Because it rewrites fields, callers should read values only after it returns.
 */
package com.syrizo.scrm.regionplan.dto;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.enums.OnLineType;
import com.syrizo.scrm.common.enums.StatisticType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 分区获客计划表
 * </p>
 *
 */
public class RegionPlanDto extends BaseDto {

    /**
     * 活动名称
     */
    private String name;
    /**
     * 活动初始总人数
     */
    private Integer initNumber;
    /**
     * 添加方式ids
     */
    private List<String> channelIds;
    /**
     * 统计方式 pv/uv 或 uv明细
     */
    private Integer statisticType;
    /**
     * 模板类型（默认 1）
     */
    private Integer templateType;
    /**
     * 成员在线类型 全天在线 或 时段在线
     */
    private Integer onLineType;
    /**
     * 成员id集合
     */
    private List<String> weworkUserIds;
    /**
     * 成员自动通过配置
     */
    private AutoPassDto autoPass;
    /**
     * 工作周期列表
     */
    private List<WorkCycleDto> workCycles;
    /**
     * 0 不限制 1 限制
     */
    private Integer limitAddFriend;
    /**
     * 成员加好友限制
     */
    private List<WeworkUserLimitDto> weworkUserLimits;
    /**
     * 跳转成员id集合
     */
    private List<String> alternativeWeworkUserIds;
    /**
     * 企微标签
     */
    private List<String> weworkTagIds;
    /**
     * 好友备注
     */
    private String addFriendRemark;
    /**
     * 新好友欢迎语
     */
    private FriendWelcomeDto addFriendWelcome;

    /**
     * Validates and normalizes in one pass and stops at the first broken rule, so defaults filled
     * in before a failing check stay on the object.
     */
    public void checkParams() {
        // Defaults come first so the later unboxing comparisons (initNumber >= 0, onLineType ==,
        // limitAddFriend == 0) never meet null; a request with no initNumber ends with 0 and
        // passes the >= 0 check.
        if (initNumber == null) {
            initNumber = 0;
        }
        if (onLineType == null) {
            onLineType = OnLineType.DAY_LINE_TYPE.getValue();
        }
        if (templateType == null) {
            templateType = 1;
        }
        if (limitAddFriend == null) {
            limitAddFriend = 0;
        }
        // Blank names fail before the trim, so "   " is rejected while " Spring " is stored as
        // "Spring".
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "活动名不能为空");
        name = name.trim();
        Preconditions.checkArgument(initNumber >= 0, "活动初始人数应该大于等于0");
        // statisticType gets no default: null fails here, and any value other than the PV/UV or
        // UV-detail constants fails on the next check.
        Preconditions.checkArgument(statisticType != null, "pv/uv 统计类型参数不能为空");
        Preconditions.checkArgument(statisticType == StatisticType.STATISTIC_PV_UV.getValue() ||
                statisticType == StatisticType.STATISTIC_UV_DETAIL.getValue(), "pv/uv 统计类型值不对");
        // Only the all-day and time-slot codes are accepted; each mode validates its own fields
        // and ignores the other mode's.
        if(onLineType == OnLineType.DAY_LINE_TYPE.getValue()) {
            // All-day mode needs a non-empty member list and an auto-pass config; workCycles is
            // not inspected in this branch.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserIds), "选择的成员不能为空");
            Preconditions.checkArgument(autoPass != null, "自动通过配置不能为空");
            // A null or "" member id raises BusinessException rather than
            // IllegalArgumentException; a whitespace-only id passes because isEmpty is used here,
            // not isBlank.
            for (String weworkUserNum : weworkUserIds) {
                if (StringUtils.isEmpty(weworkUserNum)) {
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "成员选择参数错误");
                }
            }
            // The nested auto-pass check runs only after every member id has passed.
            autoPass.checkParams();
        } else if (onLineType == OnLineType.TIME_LINE_TYPE.getValue()) {
            // Time-slot mode needs at least one work cycle; weworkUserIds and autoPass are not
            // checked in this branch.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(workCycles), "工作周期不能为空");
            List<WorkCycleDto> notDelCycle = Lists.newArrayList();
            // Every cycle runs its own checkParams, deleted or not, but only those without
            // isDeleted == 1 are kept for the clash test, so a deleted cycle may overlap a live
            // one without error.
            for (WorkCycleDto workCycleDto : workCycles) {
                workCycleDto.checkParams();
                if (workCycleDto.getIsDeleted() != null && workCycleDto.getIsDeleted() == 1) {
                    continue;
                }
                notDelCycle.add(workCycleDto);
            }
            // Tests each pair of kept cycles once (j starts at i + 1), which is quadratic in the
            // number of cycles.
            for (int i = 0; i < notDelCycle.size(); i++) {
                WorkCycleDto workCycleDto = notDelCycle.get(i);
                for (int j = i + 1; j < notDelCycle.size(); j++) {
                    WorkCycleDto otherCycleDto = notDelCycle.get(j);
                    // Times are compared only when the two cycles' sets share an element; cycles
                    // with disjoint sets may have any times.
                    Set<Integer> set = Sets.intersection(workCycleDto.getCycle(), otherCycleDto.getCycle());
                    if (CollectionUtils.isNotEmpty(set)) {
                        // Start and end strings are parsed with the HH:mm pattern, so only hour
                        // and minute take part in the comparison.
                        Date startOnlineTime = DateUtil.getDate(workCycleDto.getStartTime(), "HH:mm");
                        Date endOnlineTime = DateUtil.getDate(workCycleDto.getEndTime(), "HH:mm");
                        Date otherStartOnlineTime = DateUtil.getDate(otherCycleDto.getStartTime(), "HH:mm");
                        Date otherEndOnlineTime = DateUtil.getDate(otherCycleDto.getEndTime(), "HH:mm");
                        // Strict overlap test: 09:00-12:00 against 11:00-13:00 gives 12:00 > 11:00
                        // and 09:00 < 13:00, so it fails; 09:00-12:00 against 12:00-18:00 gives
                        // 12:00 > 12:00 false and passes, so one slot may end where the next
                        // starts.
                        if (endOnlineTime.compareTo(otherStartOnlineTime) > 0 && startOnlineTime.compareTo(otherEndOnlineTime) < 0) {
                            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "周期存在交集");
                        }
                    }
                }
            }
        } else {
            // Since a null onLineType was already defaulted to all-day, only an explicit unknown
            // code lands here.
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "成员在线参数不对");
        }
        // Applies to both online modes; a null limit was turned into 0 above.
        Preconditions.checkArgument(limitAddFriend == 0 || limitAddFriend == 1, "成员加好友限制参数不对");
        // Per-member limits are validated only when limiting is on and the list is non-empty;
        // limitAddFriend = 1 with a null or empty list passes.
        if (limitAddFriend == 1 && CollectionUtils.isNotEmpty(weworkUserLimits)) {
            for (WeworkUserLimitDto userLimitDto : weworkUserLimits) {
                userLimitDto.checkParams();
            }
        }
        // The welcome config is required, but only its presence is checked here, not its contents.
        Preconditions.checkArgument(addFriendWelcome != null, "好友欢迎语没配置");
    }

    /**
     * Returns this class's own name field, which is trimmed once checkParams has run.
     */
    @Override
    public String getName() {
        return name;
    }

    public Integer getInitNumber() {
        return initNumber;
    }

    public List<String> getChannelIds() {
        return channelIds;
    }

    public Integer getStatisticType() {
        return statisticType;
    }

    public Integer getTemplateType() {
        return templateType;
    }

    public Integer getOnLineType() {
        return onLineType;
    }

    public List<String> getWeworkUserIds() {
        return weworkUserIds;
    }

    public AutoPassDto getAutoPass() {
        return autoPass;
    }

    public List<WorkCycleDto> getWorkCycles() {
        return workCycles;
    }

    public Integer getLimitAddFriend() {
        return limitAddFriend;
    }

    public List<WeworkUserLimitDto> getWeworkUserLimits() {
        return weworkUserLimits;
    }

    public List<String> getAlternativeWeworkUserIds() {
        return alternativeWeworkUserIds;
    }

    public List<String> getWeworkTagIds() {
        return weworkTagIds;
    }

    public String getAddFriendRemark() {
        return addFriendRemark;
    }

    public FriendWelcomeDto getAddFriendWelcome() {
        return addFriendWelcome;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setInitNumber(final Integer initNumber) {
        this.initNumber = initNumber;
    }

    public void setChannelIds(final List<String> channelIds) {
        this.channelIds = channelIds;
    }

    public void setStatisticType(final Integer statisticType) {
        this.statisticType = statisticType;
    }

    public void setTemplateType(final Integer templateType) {
        this.templateType = templateType;
    }

    public void setOnLineType(final Integer onLineType) {
        this.onLineType = onLineType;
    }

    public void setWeworkUserIds(final List<String> weworkUserIds) {
        this.weworkUserIds = weworkUserIds;
    }

    public void setAutoPass(final AutoPassDto autoPass) {
        this.autoPass = autoPass;
    }

    public void setWorkCycles(final List<WorkCycleDto> workCycles) {
        this.workCycles = workCycles;
    }

    public void setLimitAddFriend(final Integer limitAddFriend) {
        this.limitAddFriend = limitAddFriend;
    }

    public void setWeworkUserLimits(final List<WeworkUserLimitDto> weworkUserLimits) {
        this.weworkUserLimits = weworkUserLimits;
    }

    public void setAlternativeWeworkUserIds(final List<String> alternativeWeworkUserIds) {
        this.alternativeWeworkUserIds = alternativeWeworkUserIds;
    }

    public void setWeworkTagIds(final List<String> weworkTagIds) {
        this.weworkTagIds = weworkTagIds;
    }

    public void setAddFriendRemark(final String addFriendRemark) {
        this.addFriendRemark = addFriendRemark;
    }

    public void setAddFriendWelcome(final FriendWelcomeDto addFriendWelcome) {
        this.addFriendWelcome = addFriendWelcome;
    }

    /**
     * Compares all fifteen fields of this class, with null equal only to null; there is no
     * super.equals call, so state held only in BaseDto is not compared. Lists compare by
     * List.equals, so the same ids in another order are unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RegionPlanDto)) {
            return false;
        }
        final RegionPlanDto other = (RegionPlanDto) o;
        // A subclass that overrides canEqual can refuse equality with a plain RegionPlanDto, which
        // keeps equals symmetric in both directions.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        // Fields are compared in the same order hashCode folds them: the five Integer fields
        // first, then the rest.
        final Object this$initNumber = getInitNumber();
        final Object other$initNumber = other.getInitNumber();
        if (this$initNumber == null) {
            if (other$initNumber != null) {
                return false;
            }
        } else if (!this$initNumber.equals(other$initNumber)) {
            return false;
        }
        final Object this$statisticType = getStatisticType();
        final Object other$statisticType = other.getStatisticType();
        if (this$statisticType == null) {
            if (other$statisticType != null) {
                return false;
            }
        } else if (!this$statisticType.equals(other$statisticType)) {
            return false;
        }
        final Object this$templateType = getTemplateType();
        final Object other$templateType = other.getTemplateType();
        if (this$templateType == null) {
            if (other$templateType != null) {
                return false;
            }
        } else if (!this$templateType.equals(other$templateType)) {
            return false;
        }
        final Object this$onLineType = getOnLineType();
        final Object other$onLineType = other.getOnLineType();
        if (this$onLineType == null) {
            if (other$onLineType != null) {
                return false;
            }
        } else if (!this$onLineType.equals(other$onLineType)) {
            return false;
        }
        final Object this$limitAddFriend = getLimitAddFriend();
        final Object other$limitAddFriend = other.getLimitAddFriend();
        if (this$limitAddFriend == null) {
            if (other$limitAddFriend != null) {
                return false;
            }
        } else if (!this$limitAddFriend.equals(other$limitAddFriend)) {
            return false;
        }
        final Object this$name = getName();
        final Object other$name = other.getName();
        if (this$name == null) {
            if (other$name != null) {
                return false;
            }
        } else if (!this$name.equals(other$name)) {
            return false;
        }
        final Object this$channelIds = getChannelIds();
        final Object other$channelIds = other.getChannelIds();
        if (this$channelIds == null) {
            if (other$channelIds != null) {
                return false;
            }
        } else if (!this$channelIds.equals(other$channelIds)) {
            return false;
        }
        final Object this$weworkUserIds = getWeworkUserIds();
        final Object other$weworkUserIds = other.getWeworkUserIds();
        if (this$weworkUserIds == null) {
            if (other$weworkUserIds != null) {
                return false;
            }
        } else if (!this$weworkUserIds.equals(other$weworkUserIds)) {
            return false;
        }
        final Object this$autoPass = getAutoPass();
        final Object other$autoPass = other.getAutoPass();
        if (this$autoPass == null) {
            if (other$autoPass != null) {
                return false;
            }
        } else if (!this$autoPass.equals(other$autoPass)) {
            return false;
        }
        final Object this$workCycles = getWorkCycles();
        final Object other$workCycles = other.getWorkCycles();
        if (this$workCycles == null) {
            if (other$workCycles != null) {
                return false;
            }
        } else if (!this$workCycles.equals(other$workCycles)) {
            return false;
        }
        final Object this$weworkUserLimits = getWeworkUserLimits();
        final Object other$weworkUserLimits = other.getWeworkUserLimits();
        if (this$weworkUserLimits == null) {
            if (other$weworkUserLimits != null) {
                return false;
            }
        } else if (!this$weworkUserLimits.equals(other$weworkUserLimits)) {
            return false;
        }
        final Object this$alternativeWeworkUserIds = getAlternativeWeworkUserIds();
        final Object other$alternativeWeworkUserIds = other.getAlternativeWeworkUserIds();
        if (this$alternativeWeworkUserIds == null) {
            if (other$alternativeWeworkUserIds != null) {
                return false;
            }
        } else if (!this$alternativeWeworkUserIds.equals(other$alternativeWeworkUserIds)) {
            return false;
        }
        final Object this$weworkTagIds = getWeworkTagIds();
        final Object other$weworkTagIds = other.getWeworkTagIds();
        if (this$weworkTagIds == null) {
            if (other$weworkTagIds != null) {
                return false;
            }
        } else if (!this$weworkTagIds.equals(other$weworkTagIds)) {
            return false;
        }
        final Object this$addFriendRemark = getAddFriendRemark();
        final Object other$addFriendRemark = other.getAddFriendRemark();
        if (this$addFriendRemark == null) {
            if (other$addFriendRemark != null) {
                return false;
            }
        } else if (!this$addFriendRemark.equals(other$addFriendRemark)) {
            return false;
        }
        final Object this$addFriendWelcome = getAddFriendWelcome();
        final Object other$addFriendWelcome = other.getAddFriendWelcome();
        if (this$addFriendWelcome == null) {
            if (other$addFriendWelcome != null) {
                return false;
            }
        } else if (!this$addFriendWelcome.equals(other$addFriendWelcome)) {
            return false;
        }
        return true;
    }

    /**
     * Hook for equals: a subclass that adds state overrides this so that comparisons between the
     * two types return false both ways.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof RegionPlanDto;
    }

    /**
     * Folds the same fields as equals with multiplier 59, and a null field adds 43; with
     * initNumber 0 the first step gives 1 * 59 + 0 = 59. checkParams changes fields, so an
     * instance validated after being put in a hash set or map may no longer be found there.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $initNumber = getInitNumber();
        result = result * PRIME + (($initNumber == null) ? 43 : $initNumber.hashCode());
        final Object $statisticType = getStatisticType();
        result = result * PRIME + (($statisticType == null) ? 43 : $statisticType.hashCode());
        final Object $templateType = getTemplateType();
        result = result * PRIME + (($templateType == null) ? 43 : $templateType.hashCode());
        final Object $onLineType = getOnLineType();
        result = result * PRIME + (($onLineType == null) ? 43 : $onLineType.hashCode());
        final Object $limitAddFriend = getLimitAddFriend();
        result = result * PRIME + (($limitAddFriend == null) ? 43 : $limitAddFriend.hashCode());
        final Object $name = getName();
        result = result * PRIME + (($name == null) ? 43 : $name.hashCode());
        final Object $channelIds = getChannelIds();
        result = result * PRIME + (($channelIds == null) ? 43 : $channelIds.hashCode());
        final Object $weworkUserIds = getWeworkUserIds();
        result = result * PRIME + (($weworkUserIds == null) ? 43 : $weworkUserIds.hashCode());
        final Object $autoPass = getAutoPass();
        result = result * PRIME + (($autoPass == null) ? 43 : $autoPass.hashCode());
        final Object $workCycles = getWorkCycles();
        result = result * PRIME + (($workCycles == null) ? 43 : $workCycles.hashCode());
        final Object $weworkUserLimits = getWeworkUserLimits();
        result = result * PRIME + (($weworkUserLimits == null) ? 43 : $weworkUserLimits.hashCode());
        final Object $alternativeWeworkUserIds = getAlternativeWeworkUserIds();
        result = result * PRIME + (($alternativeWeworkUserIds == null) ? 43 : $alternativeWeworkUserIds.hashCode());
        final Object $weworkTagIds = getWeworkTagIds();
        result = result * PRIME + (($weworkTagIds == null) ? 43 : $weworkTagIds.hashCode());
        final Object $addFriendRemark = getAddFriendRemark();
        result = result * PRIME + (($addFriendRemark == null) ? 43 : $addFriendRemark.hashCode());
        final Object $addFriendWelcome = getAddFriendWelcome();
        result = result * PRIME + (($addFriendWelcome == null) ? 43 : $addFriendWelcome.hashCode());
        return result;
    }

    /**
     * Lists every field in declaration order and relies on the nested DTOs' and lists' own
     * toString.
     */
    @Override
    public String toString() {
        return "RegionPlanDto(name=" + getName() + ", initNumber=" + getInitNumber() + ", channelIds=" + getChannelIds() + ", statisticType=" + getStatisticType() + ", templateType=" + getTemplateType() + ", onLineType=" + getOnLineType() + ", weworkUserIds=" + getWeworkUserIds() + ", autoPass=" + getAutoPass() + ", workCycles=" + getWorkCycles() + ", limitAddFriend=" + getLimitAddFriend() + ", weworkUserLimits=" + getWeworkUserLimits() + ", alternativeWeworkUserIds=" + getAlternativeWeworkUserIds() + ", weworkTagIds=" + getWeworkTagIds() + ", addFriendRemark=" + getAddFriendRemark() + ", addFriendWelcome=" + getAddFriendWelcome() + ")";
    }
}
