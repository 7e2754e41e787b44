/*
 * Builds call-task response objects from stored entities. One factory maps a per-customer task
 * detail row: it can mask the phone, turns stored status codes into enum DTOs, and clears the call
 * outcome fields for voice calls that have no API call id. The other maps a task header: it parses
 * a comma-separated allocation ratio into integers and copies the creator name only for
 * non-negative creator ids. Fields a factory does not set stay null.
 */
package com.syrizo.scrm.call.dto.resp;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.syrizo.scrm.call.enums.StatusEnum;
import com.syrizo.scrm.call.enums.VoiceCallStatusEnum;
import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.common.service.dto.ScrmLeadsDto;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the accessors, a public no-arg constructor, a package-private all-args
 * constructor and the builder that both factories use.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class CallTaskRespDto extends ScrmLeadsDto implements Serializable {

    private Long callTaskId;
    /**
     * 语音明细id
     */
    private Long callTaskDetailId;

    // 客户信息
    private String customerName;
    /**
     * When the detail factory gets mobileEncrypt true, this holds the result of
     * MobileUtils.encryptMobile instead of the raw phone.
     */
    private String customerPhone;
    /**
     * 外呼次数
     */
    private Integer callCount;

    /**
     * 成员名称
     */
    private String userName;
    /**
     * 创建人名称
     */
    private String createName;

    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 计划完成时间
     */
    private Date planCompleteTime;
    /**
     * 进度
     */
    private Double progress;
    /**
     * 任务名称
     */
    private String taskName;
    /**
     * 客户数
     */
    private Integer customerCount;
    /**
     * 接通数
     */
    private Integer callSuccessCount;
    /**
     * 通话时长
     */
    private Integer callDuration;
    /**
     * @see {@link CallTypeEnum}
     */
    private Integer type;

    private EnumDto voiceTaskStatus;

    /**
     * Filled with the description of the last-call StatusEnum, not the voice status, and null when
     * StatusEnum.get found no constant.
     */
    private String voiceTaskStatusStr;


    private String voiceContent;

    /**
     * 通话接通次数
     */
    private Integer calledCount;
    /**
     * 最近呼叫状态
     */
    private EnumDto lastCallStatus;
    /**
     * 最近呼叫时间
     */
    private Date lastCallTime;
    private String source;

    private Long userId;
    private Integer calledSuccessCount;
    private Integer isLimit;
    /**
     *  成员id
     */
    private List<String> userNums;

    /**
     * 成员分配模式
     */
    private Integer allocMode;

    /**
     * 平均分配比例
     */
    private List<Integer> allocRatio;



    /**
     * Maps one detail row; type comes from the caller, not from the row, and decides whether the
     * outcome fields are cleared below.
     */
    public static CallTaskRespDto from(CallTaskDetail taskDetail, boolean mobileEncrypt, Integer type) {
        String customerPhone = taskDetail.getPhone();
        VoiceCallStatusEnum voiceCallStatusEnum = VoiceCallStatusEnum.get(taskDetail.getVoiceTaskStatus());
        StatusEnum statusEnum = StatusEnum.get(taskDetail.getLastCallStatus());
        CallTaskRespDto build = CallTaskRespDto.builder()
                                        .callTaskDetailId(taskDetail.getId())
                                        .customerName(taskDetail.getName())
                                        .customerPhone(mobileEncrypt ? MobileUtils.encryptMobile(customerPhone) : customerPhone)
                                        .userName(taskDetail.getUserName())
                                        .callCount(taskDetail.getCallCount())
                                        .customerCount(taskDetail.getCustomerCount())
                                        .callSuccessCount(taskDetail.getCallSuccessCount())

                                        .calledCount(taskDetail.getCalledCount())
                                        .calledSuccessCount(taskDetail.getCalledSuccessCount())
                                        .lastCallStatus(EnumDto.from(statusEnum))
                                        .voiceTaskStatus(EnumDto.from(voiceCallStatusEnum))
                                        .voiceTaskStatusStr(Objects.isNull(statusEnum) ? null : statusEnum.getDesc())
                                        .lastCallTime(taskDetail.getLastCallTime())
                                        .createTime(taskDetail.getCreateTime())
                                        .userId(taskDetail.getUserId())
                                        .type(type)
                                        .callDuration(taskDetail.getCallDuration())
                                        .build();
        // 没有 apiCallId 的语音通话，隐藏呼叫状态、呼叫时间和通话时长
        if (StringUtils.isBlank(taskDetail.getApiCallId()) && type != null && type == CallTypeEnum.VOICE.getValue()) {
            // Only these three fields are cleared; voiceTaskStatus and voiceTaskStatusStr keep the
            // values set above.
            build.setLastCallStatus(null);
            build.setLastCallTime(null);
            build.setCallDuration(null);
        }
        return build;

    }

    /**
     * Maps a task header. It leaves detail-level fields such as customerPhone and the counts null.
     */
    public static CallTaskRespDto from(CallTask task) {
        List<Integer> allocRatio = Lists.newArrayList();
        // A null or blank ratio gives an empty list, never null.
        if (StringUtils.isNotBlank(task.getAllocRatio())) {
            // Pieces are neither trimmed nor filtered, so "50,30,20" becomes [50, 30, 20], but
            // "50, 30" or a trailing comma makes Integer.valueOf throw NumberFormatException.
            List<String> tmps = Splitter.on(",").splitToList(task.getAllocRatio());
            for (String tmp : tmps) {
                allocRatio.add(Integer.valueOf(tmp));
            }
        }
        CallTaskRespDto callTaskRespDto = CallTaskRespDto.builder()
                .callTaskId(task.getId())
                .taskName(task.getName())
                .progress(task.getProgress())
                .userName(task.getUser())
                .createTime(task.getCreateTime())
                .planCompleteTime(task.getPlanCompleteTime())
                .source(task.getSource())
                .type(task.getType())
                .voiceContent(task.getVoiceContent())
                .allocMode(task.getAllocMode())
                .userNums(null)
                .allocRatio(allocRatio)
                .build();
        // A creator id of 0 or more copies the name; -1 or lower leaves createName null.
        if (task.getCreateBy() > -1L) {
            callTaskRespDto.setCreateName(task.getCreateName());
        }
        return callTaskRespDto;
    }
}
