/*
 * Holds one friend-fission campaign's settings and checks them in checkParams, which throws
 * IllegalArgumentException through Guava Preconditions on the first bad field. The same method
 * also fills missing optional flags and replies with defaults, so those fields may be null until
 * it has run. Stage, billboard and tag-rule entries are each checked by their own checkParams.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Data
public class FissionPlanDto {

    private String id;

    private String name;

    private Date endTime;

    private List<String> weworkUserIds;

    private List<WeworkUserDto> weworkUsers;

    private List<FissionPlanStageDto> stages;

    private FriendWelcomeDto spreadReply;

    private FriendWelcomeDto successInviteReply;

    private FriendWelcomeDto repeatInviteReply;

    private FriendWelcomeDto finishReply;

    private String customizeReply;

    private List<FissionBillboardDto> billboard;

    private Integer isLimitNewCustomer;

    private FriendWelcomeDto limitNewCustomerReply;

    private Integer invalidOnDisfollow;

    private Integer enableAttachTag;

    private List<FissionAttachTagRuleDto> attachTagRules;

    private String addFriendRemark;

    private Integer inviteQrcodeType;

    public void checkParams() {
        Preconditions.checkArgument(!StringUtils.isEmpty(name), "活动名称不能为空");
        // The end time must be strictly later than the moment of the check, so a time equal to now
        // is rejected.
        Preconditions.checkArgument(endTime != null && endTime.after(new Date()), "活动结束时间不能为空且不能小于当前时间");
        Preconditions.checkArgument(!CollectionUtils.isEmpty(weworkUserIds), "活动成员不能为空");
        Preconditions.checkArgument(!CollectionUtils.isEmpty(stages), "活动阶梯奖励不能为空");
        for (FissionPlanStageDto stageDto : stages) {
            stageDto.checkParams();
        }

        Preconditions.checkArgument(spreadReply != null && !StringUtils.isEmpty(spreadReply.getText()), "裂变推广话术不能为空");
        Preconditions.checkArgument(successInviteReply != null && !StringUtils.isEmpty(successInviteReply.getText()), "成功助力话术不能为空");
        Preconditions.checkArgument(repeatInviteReply != null && !StringUtils.isEmpty(repeatInviteReply.getText()), "重复助力提醒话术不能为空");
        // Unlike the three replies above, which need non-empty text, a missing finish reply is
        // allowed and replaced with an empty FriendWelcomeDto.
        if (finishReply == null) {
            finishReply = new FriendWelcomeDto();
        }
        Preconditions.checkArgument(!StringUtils.isEmpty(customizeReply), "自定义话术不能为空");
        // String length counts UTF-16 chars, so 100 Chinese characters pass and 101 fail.
        Preconditions.checkArgument(customizeReply.length() <= 100, "自定义话术不能超过100字");

        Preconditions.checkArgument(!CollectionUtils.isEmpty(billboard), "活动海报配置不能为空");
        for (FissionBillboardDto billboardDto : billboard) {
            billboardDto.checkParams();
        }

        // Rules are checked only when the flag is exactly 1; null or 0 skips them, as the flag is
        // not defaulted until further down.
        if (enableAttachTag != null && enableAttachTag == 1) {
            Preconditions.checkArgument(!CollectionUtils.isEmpty(attachTagRules), "标签规则不能为空");
            for (FissionAttachTagRuleDto attachTagRuleDto : attachTagRules) {
                attachTagRuleDto.checkParams();
            }
        }

        // 默认值处理
        if (isLimitNewCustomer == null) isLimitNewCustomer = 0;
        if (limitNewCustomerReply == null) limitNewCustomerReply = new FriendWelcomeDto();

        // After defaulting, only 0 or 1 is accepted; a value such as 2 throws.
        Preconditions.checkArgument(isLimitNewCustomer == 0 || isLimitNewCustomer == 1, "新客户助力配置参数错误");


        // 默认值
        if (invalidOnDisfollow == null) invalidOnDisfollow = 0;
        Preconditions.checkArgument(invalidOnDisfollow == 0 || invalidOnDisfollow == 1, "删除好友助力失效参数错误");


        if (enableAttachTag == null) enableAttachTag = 0;
        // A value such as 2 was not treated as enabled above, so its rule list went unchecked
        // before this rejects it.
        Preconditions.checkArgument(enableAttachTag == 0 || enableAttachTag == 1, "自动打标签参数错误");

        // 默认值
        if (inviteQrcodeType == null) inviteQrcodeType = 1;
        // This flag defaults to 1 rather than 0, and only 1 or 2 is accepted.
        Preconditions.checkArgument(inviteQrcodeType == 1 || inviteQrcodeType == 2, "生成专属码类型参数错误");


    }
}
