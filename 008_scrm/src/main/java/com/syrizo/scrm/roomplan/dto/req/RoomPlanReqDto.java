/*
 * Carries a request to create or edit a group-join plan: its name, channels, background image,
 * support contact, and the list of group QR codes or group live codes. Callers fill the fields and
 * then call validate, which throws IllegalArgumentException with the first failed check's message.
 * The value of liveCodeType decides which of the two settings lists is checked.
 */
package com.syrizo.scrm.roomplan.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.ChannelDto;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the getters and setters, while validate reads the fields directly.
 */
@Data
public class RoomPlanReqDto {

    /**
     * 活动ID
     */
    private String id;

    /**
     * 活动名称
     */
    private String name;

    /**
     * 渠道Id
     */
    private List<String> channelIds;

    /**
     * 统计方式
     */
    private Integer statisticType;

    /**
     * 活码方式 1 群二维码方式 2 群活码方式
     */
    private Integer liveCodeType;

    /**
     * 进群设置
     */
    private Integer groupType;

    /**
     * 背景图
     */
    private String bgImg;

    /**
     * 客服id
     */
    private String customerServiceId;


    /**
     * 群二维码设置
     */
    private List<RoomCodeDesc> roomCodeSettings;

    /**
     * 群活码设置
     */
    private List<RoomLiveCodeDesc> roomLiveCodeSettings;

    /**
     * 客服头像
     */
    private String customerServiceAvatar;

    /**
     * 客服名称
     */
    private String customerServiceName;


    /**
     * 渠道对象
     */
    private List<ChannelDto> channelDtos;


    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "活动名称不能为空");
        // This runs after the blank check, so name is non-null here and a 20-character name
        // passes.
        Preconditions.checkArgument(name.length() <= 20, "活动名称不能过长");

        Preconditions.checkArgument(Objects.nonNull(liveCodeType), "活码方式不能为空");
        Preconditions.checkArgument(Objects.nonNull(groupType), "群分组设置不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(bgImg), "背景图不能为空");

        // Unboxing liveCodeType and groupType is guarded by the earlier null checks; a type other
        // than 1 or 2 skips both settings lists entirely.
        if(liveCodeType == 1) {
            Preconditions.checkArgument(roomCodeSettings.size() > 0, "群二维码设置不能为空");
            for (RoomCodeDesc roomCodeDesc: roomCodeSettings){
                Preconditions.checkArgument(StringUtils.isNotBlank(roomCodeDesc.getRoomId()), "群ID 不能为空");
                Preconditions.checkArgument(StringUtils.isNotBlank(roomCodeDesc.getRoomCode()), "群二维码不能为空");
                Preconditions.checkArgument(Objects.nonNull(roomCodeDesc.getExpireTime()), "过期时间不能为空");
                Preconditions.checkArgument(Objects.nonNull(roomCodeDesc.getMaxScanCount()), "访问人数上线不能为空");
                // The count must be below 200, so 199 passes and 200 fails.
                Preconditions.checkArgument(roomCodeDesc.getMaxScanCount() < 200L, "最大值不能超过200");
                // Only groupType 1 requires each entry to name its group.
                if(groupType == 1){
                    Preconditions.checkArgument(StringUtils.isNotBlank(roomCodeDesc.getGroupName()), "群分组不能为空");
                }
            }
        }

        if(liveCodeType == 2) {
            Preconditions.checkArgument(roomLiveCodeSettings.size() > 0, "群活码设置不能为空");
            for (RoomLiveCodeDesc liveCodeDesc: roomLiveCodeSettings) {
                Preconditions.checkArgument(StringUtils.isNotBlank(liveCodeDesc.getWeworkLiveCode()), "群活码不能为空");
                Preconditions.checkArgument(Objects.nonNull(liveCodeDesc.getMaxScanCount()), "访问人数上线不能为空");
                // The live-code limit is below 1000, so 999 passes and 1000 fails.
                Preconditions.checkArgument(liveCodeDesc.getMaxScanCount() < 1000L, "最大值不能超过1000");
                // A remark is optional, and only a non-blank one is length-checked.
                if(StringUtils.isNotBlank(liveCodeDesc.getRemark())) {
                    Preconditions.checkArgument(liveCodeDesc.getRemark().length() <= 20, "备注不能超过20个字");
                }
                if(groupType == 1){
                    Preconditions.checkArgument(StringUtils.isNotBlank(liveCodeDesc.getGroupName()), "群分组不能为空");
                }
            }
        }

    }

}
