/*
 * Carries one merchant's enterprise notification setting, with its recipients, weekdays and times,
 * and validates it before listing or editing. validateEdit runs validateList first, so an edit
 * must pass the merchant check as well as its own checks. Each failed check throws
 * IllegalArgumentException carrying the given message.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.WeworkNotifyTypeEnums;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.wework.contact.dto.KeyName;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 企业通知dto
 *
 */
@Getter
@Setter
public class WeworkNotifyDto {

    private Long id;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 通知类型
     */
    private Integer notifyType;

    /**
     * 通知类型名称
     */
    private String notifyTypeStr;

    /**
     * 推送人
     */
    private List<KeyName<String>> userInfo;

    /**
     * 推送部门
     */
    private List<KeyName<String>> depInfo;

    /**
     * 通知哪天
     */
    private List<KeyName<Integer>> whichWeekdays;

    /**
     * 通知时间
     */
    private List<String> whichTimes;

    /**
     * 通知开关
     */
    private Integer notifySwitch;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 列表校验
     */
    public void validateList() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
    }

    /**
     * 编辑校验
     */
    public void validateEdit() {
        validateList();

        // This check comes before the lines below that unbox notifyType with intValue.
        Preconditions.checkArgument(Objects.nonNull(notifyType), "通知类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(id), "企业通知id未知");
        // CollectionUtils.isNotEmpty rejects both null and empty lists.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(getWhichTimes()), "通知时间不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(getWhichWeekdays()), "通知工作日不能为空");

        if(notifyType.intValue() == WeworkNotifyTypeEnums.LEADS_BIND_NOTIFY.getValue() || notifyType.intValue() == WeworkNotifyTypeEnums.LEADS_UNBIND_NOTIFY.getValue()) {
            // For lead bind and unbind notices the times form a window: index 0 is the start and
            // index 1 is the end.
            Preconditions.checkArgument(whichTimes.size() == 2, "需要一个时间段");
            Date startTime = DateUtil.stringTimeToDate(whichTimes.get(0), new Date());
            Date endTime = DateUtil.stringTimeToDate(whichTimes.get(1), new Date());
            // Both times are parsed against the current date, so only time of day is compared.
            // before is strict, so a start equal to the end also fails.
            Preconditions.checkArgument(startTime.before(endTime), "开始时间需早于结束时间");
        }
    }

}
