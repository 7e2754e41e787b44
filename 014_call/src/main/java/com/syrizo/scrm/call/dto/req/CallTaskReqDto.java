/*
 * Carries the request fields for call-task operations, checks them, and converts them to and from
 * persistence types. Callers run one of the validate methods that fits the operation before
 * converting. The validate methods share validateBaseParams, which needs the current user only
 * when the request itself lacks bizId or corpId. The to method builds a query object, while
 * backward and backwardByVoice build CallTask entities. Tenant identity comes from the request's
 * bizId and corpId when bizId is set, and from CurrentUserInfo otherwise. entityToDto goes the
 * other way and rebuilds a request from a stored voice task.
 */
package com.syrizo.scrm.call.dto.req;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.call.enums.VoiceSmsNoticeTypeEnum;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.voicecall.VoiceContentTypeEnum;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryParams;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.VoiceContent;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Data
public class CallTaskReqDto {

    /**
     * 客户列表
     */
    private List<CustomerDto> customers;

    /**
     * 员工列表
     */
    private List<String> userIds;


    /**
     * 外呼任务名称
     */
    private String name;

    /**
     * 任务来源
     */
    private String source;

    /**
     * 呼叫结束后是否有呼叫结果提醒(0,默认无，1有)
     */
    private Integer openNotice;

    /**
     * 计划完成时间
     */
    private Date planCompleteTime;

    /**
     * 批次id
     */
    private String batchId;

    /**
     * 任务id
     */
    private Long callTaskId;

    /**
     * 任务id列表
     */
    private List<Long> callTaskIds;

    /**
     * 外呼任务明细id
     */
    private List<Long> callTaskDetailId;


    /**
     * 外呼任务明细id
     */
    private Long detailId;


    /**
     * 外呼执行人id
     */
    private String userId;

    /**
     * Numeric user id, distinct from the string userId; validateTaskDetailParams requires it.
     */
    private Long user;

    /**
     * 员工节点id
     */
    private String nodeId;

    /**
     * 成员用户id
     */
    private String memberUserId;

    /**
     * 成员节点id
     */
    private String memberNodeId;


    /**
     * 查询关键字
     */
    private String query;


    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * 任务状态（0进行中，1已完成）
     */
    private Integer completed;

    /**
     * 选择模式
     */
    private Integer selectMode;

    /**
     * 外呼状态[0,未呼叫,1已呼叫]
     */
    private Integer called;

    /**
     * 外呼任务类型 ({@link com.syrizo.scrm.common.enums.CallTypeEnum})
     */
    private Integer type;

    /**
     * 语音播报内容
     */
    private String voiceContent;

    /**
     * 语音外呼内容类型
     */
    private Integer voiceContentType;

    /**
     * 关联外键id
     */
    private Long fkId;

    /**
     * 关联外键类型
     */
    private Integer fkType;

    /**
     * 是否开启短信提醒[0默认关闭，1开启]
     */
    private Integer smsNotice;

    /**
     * 短信提醒类型
     */
    private Integer smsNoticeType;

    /**
     * 短信模板id
     */
    private Long smsId;

    /**
     * 呼叫状态
     */
    private Integer callStatus;

    /**
     * 即将联系的客户id列表
     */
    private List<String> willCallContactIds;

    /**
     * 任务分配方式，默认0
     */
    private Integer allocMode = 0;

    /**
     * 分配比例
     */
    private List<Integer> allocRatio;

    /**
     * 任务发送方式，1为定时发送
     */
    private Integer sendType;

    /**
     * 定时发送时间
     */
    private Date sendTime;

    /**
     * When set, backward takes the tenant from this field and corpId instead of from the current
     * user, so these act as an explicit tenant override.
     */
    private Long bizId;

    private String corpId;

    /**
     * Creator id used only by the bizId-supplied branch of backward, which falls back to -1 when
     * it is null.
     */
    private Long createBy;

    /**
     * 校验参数
     * @param currentUserInfo
     */
    private void validateBaseParams(CurrentUserInfo currentUserInfo) {
        // Current-user checks run only if the request lacks its own tenant (bizId null or corpId
        // blank), so with both fields supplied a null currentUserInfo is accepted.
        if (null == bizId || StringUtils.isBlank(corpId)) {
            Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前用户信息不能为空");
            Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前用户所属商户id不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        }
    }

    public void validateListParams(CurrentUserInfo currentUserInfo) {
        this.validateBaseParams(currentUserInfo);
    }

    /**
     * Unlike the list check, this one also requires a non-blank source.
     */
    public void validateOptionParams(CurrentUserInfo currentUserInfo) {
        this.validateBaseParams(currentUserInfo);
        Preconditions.checkArgument(StringUtils.isNotBlank(source), "任务来源不能为空");
    }

    public void validateAddParams(CurrentUserInfo currentUserInfo) {
        // A type that CallTypeEnum.get does not resolve fails the next check, so the voice branch
        // below never sees a null enum.
        CallTypeEnum callTypeEnum = CallTypeEnum.get(type);
        Preconditions.checkArgument(callTypeEnum != null, "任务类型不能为空");
        // 新建语音外呼任务时校验播报内容及短信提醒设置
        if (null == callTaskId && callTypeEnum.equals(CallTypeEnum.VOICE)) {
            VoiceContentTypeEnum voiceContentTypeEnum = VoiceContentTypeEnum.get(voiceContentType);
            Preconditions.checkArgument(voiceContentTypeEnum != null, "语音外呼内容类型不存在");
            Preconditions.checkArgument(StringUtils.isNotBlank(voiceContent), "语音播报内容不能为空");
            Preconditions.checkArgument(smsNotice != null, "语音外呼是否开启短信提醒设置不能为空");
            // smsNotice is known non-null here, so unboxing is safe; only the value 1 adds the
            // notice-type and template checks, and any other value skips them.
            if (smsNotice == 1) {
                Preconditions.checkArgument(smsNoticeType != null, "短信提醒类型不能为空");
                VoiceSmsNoticeTypeEnum voiceSmsNoticeTypeEnum = VoiceSmsNoticeTypeEnum.get(smsNoticeType);
                Preconditions.checkArgument(voiceSmsNoticeTypeEnum != null, "短信提醒类型不存在");
                Preconditions.checkArgument(smsId != null, "短信提醒模板id不能为空");
            }
        }
        // Base checks run after the voice checks, so a bad voice setting is reported before a
        // missing tenant.
        validateBaseParams(currentUserInfo);
        // Defaulting to 0 lets backward compare getSendType() with 1 without a null; it only
        // happens when validateAddParams runs before backward.
        if (sendType == null) {
            sendType = 0;
        }
    }

    public void validateTransferParams(CurrentUserInfo currentUserInfo) {
        validateBaseParams(currentUserInfo);
        // Passes with a non-empty detail-id list, or with an empty list if selectMode is 1, e.g.
        // callTaskDetailId empty and selectMode 1 passes, while empty and selectMode 0 fails.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(callTaskDetailId) || (!ObjectUtils.isEmpty(selectMode)&& selectMode== 1), "待转派记录不能为空");
        Preconditions.checkArgument(!StringUtils.isEmpty(userId), "执行人不能为空");
        Preconditions.checkArgument(!ObjectUtils.isEmpty(callTaskId), "任务id不能为空");
    }

    public void validateDetailParams(CurrentUserInfo currentUserInfo) {
        validateBaseParams(currentUserInfo);
        Preconditions.checkArgument(!ObjectUtils.isEmpty(callTaskId), "任务id不能为空");
    }

    public void validateForTaskList(CurrentUserInfo currentUserInfo){
        validateBaseParams(currentUserInfo);
        Preconditions.checkArgument(!CollectionUtils.isEmpty(this.callTaskIds),"任务id集合不能为空");
    }

    public void validateTaskDetailParams(CurrentUserInfo currentUserInfo){
        validateBaseParams(currentUserInfo);
        Preconditions.checkArgument(!ObjectUtils.isEmpty(callTaskId), "任务id不能为空");
        // ObjectUtils.isEmpty is true only for null on a Long, so any non-null user id, zero
        // included, passes.
        Preconditions.checkArgument(!ObjectUtils.isEmpty(user), "用户id不能为空");
    }

    /**
     * 转成查询参数
     * @param bizId
     * @return
     */
    public CallTaskQueryParams to(Long bizId) {
        // Copies only the filter, paging and identity fields; fields such as nodeId, memberNodeId
        // and the allocation settings do not reach the query.
        CallTaskQueryParams queryParams = new CallTaskQueryParams();
        queryParams.setCallTaskIds(this.callTaskIds);
        queryParams.setCallTaskId(this.callTaskId);
        // Uses the bizId argument, not this.bizId, so the caller chooses the tenant scope.
        queryParams.setBizId(bizId);
        queryParams.setStartDate(this.startTime);
        queryParams.setEndDate(this.endTime);
        queryParams.setQuery(this.query);
        queryParams.setCompleted(this.completed);
        queryParams.setCalled(this.called);
        queryParams.setPageDto(this.pageDto);
        queryParams.setSource(this.source);
        queryParams.setType(this.type);
        queryParams.setMemberUserId(this.memberUserId);
        queryParams.setUserId(this.userId);
        queryParams.setCallStatus(this.callStatus);
        return queryParams;
    }

    /**
     * Builds a new manual call task with progress 0 and creation and update times of now.
     * userNames are joined with "/" and userIds with ",", e.g. ["A","B"] and [3,7] give "A/B" and
     * "3,7". An empty or null allocRatio is stored as "", and [60,40] as "60,40".
     */
    public CallTask backward(CurrentUserInfo currentUser,String num, List<String> userNames, List<Long> userIds){
        CallTask callTask;
        // With no bizId on the request, tenant and audit ids come from currentUser, which must
        // then be non-null.
        if (bizId == null) {
            callTask = CallTask.builder()
                    .num(num)
                    .bizId(currentUser.getBizId())
                    .corpId(currentUser.getCorpId())
                    .user(StringUtils.join(userNames.toArray(), "/"))
                    .name(this.name)
                    .planCompleteTime(this.planCompleteTime)
                    .openNotice(this.openNotice)
                    .source(this.source)
                    .progress(0D)
                    .allocMode(allocMode)
                    .allocUser(StringUtils.join(userIds.toArray(), ","))
                    .allocRatio(CollectionUtils.isEmpty(allocRatio) ? "" : StringUtils.join(allocRatio.toArray(), ","))
                    .createTime(new Date())
                    .createBy(currentUser.getId())
                    .updateTime(new Date())
                    .updateBy(currentUser.getId())
                    .type(CallTypeEnum.MANUAL.getValue())
                    .fkId(fkId)
                    .fkType(fkType)
                    .sendType(sendType)
                    .sendTime(sendTime)
                    .build();
        } else {
            // The request-supplied tenant branch has no user context: updateBy is always -1 and
            // createBy is -1 unless createBy was given.
            callTask = CallTask.builder()
                    .num(num)
                    .bizId(bizId)
                    .corpId(corpId)
                    .user(StringUtils.join(userNames.toArray(), "/"))
                    .name(this.name)
                    .planCompleteTime(this.planCompleteTime)
                    .openNotice(this.openNotice)
                    .source(this.source)
                    .progress(0D)
                    .allocMode(allocMode)
                    .allocUser(StringUtils.join(userIds.toArray(), ","))
                    .allocRatio(CollectionUtils.isEmpty(allocRatio) ? "" : StringUtils.join(allocRatio.toArray(), ","))
                    .createTime(new Date())
                    .createBy(createBy != null ? createBy : -1L)
                    .updateTime(new Date())
                    .updateBy(-1L)
                    .type(CallTypeEnum.MANUAL.getValue())
                    .fkId(fkId)
                    .fkType(fkType)
                    .sendType(sendType)
                    .sendTime(sendTime)
                    .build();
        }

        // Timed sending (sendType 1) stores status 0; other send types leave status as the builder
        // left it.
        if (callTask.getSendType() == 1 ) {
            callTask.setStatus(0);
        }
        return callTask;
    }

    /**
     * Rebuilds a request from a stored task, keeping the voice fields and the notice and source
     * settings but no allocation or SMS template data.
     */
    public static CallTaskReqDto entityToDto(CallTask entity) {
        CallTaskReqDto callTaskReqDto = new CallTaskReqDto();
        callTaskReqDto.setFkType(entity.getFkType());
        callTaskReqDto.setFkId(entity.getFkId());
        callTaskReqDto.setCallTaskId(entity.getId());
        // The stored voiceContent column holds VoiceContent as JSON, the same form backwardByVoice
        // writes with JSON.toJSONString.
        VoiceContent voiceContent = JSON.parseObject(entity.getVoiceContent(), VoiceContent.class);
        Integer voiceContentType = null;
        // The first non-null of text, URL and material id sets both the content and its type, e.g.
        // with text and URL both present the text wins and the type is TEXT.
        if (Objects.nonNull(voiceContent.getVoiceContent())) {
            voiceContentType = VoiceContentTypeEnum.TEXT.getValue();
            callTaskReqDto.setVoiceContent(voiceContent.getVoiceContent());
        } else if (Objects.nonNull(voiceContent.getVoiceUrl())) {
            voiceContentType = VoiceContentTypeEnum.VOICE_URL.getValue();
            callTaskReqDto.setVoiceContent(voiceContent.getVoiceUrl());
        } else if (Objects.nonNull(voiceContent.getVoiceMaterialId())) {
            voiceContentType = VoiceContentTypeEnum.VOICE_MATERIAL_ID.getValue();
            callTaskReqDto.setVoiceContent(voiceContent.getVoiceMaterialId());
        }
        // If none of the three voice fields is present, both voiceContentType and voiceContent
        // stay null.
        callTaskReqDto.setVoiceContentType(voiceContentType);
        callTaskReqDto.setName(entity.getName());
        callTaskReqDto.setPlanCompleteTime(entity.getPlanCompleteTime());
        callTaskReqDto.setOpenNotice(entity.getOpenNotice());
        callTaskReqDto.setSmsNotice(entity.getSmsNotice());
        callTaskReqDto.setPlanCompleteTime(entity.getPlanCompleteTime());
        callTaskReqDto.setSource(entity.getSource());
        callTaskReqDto.setType(entity.getType());
        return callTaskReqDto;
    }

    /**
     * Builds a voice task from an already built VoiceContent, which is serialized to JSON for
     * storage. The tenant and audit ids always come from currentUser, and no allocation or
     * send-time fields are set.
     */
    public CallTask backwardByVoice(CurrentUserInfo currentUser, String num, VoiceContent voiceContent) {
        // The later openNotice(0) replaces this.openNotice in the Lombok builder, so voice tasks
        // are stored with the result reminder off and user set to "system".
        CallTask callTask = CallTask.builder()
                .num(num)
                .bizId(currentUser.getBizId())
                .corpId(currentUser.getCorpId())
                .name(this.name)
                .planCompleteTime(this.planCompleteTime)
                .openNotice(this.openNotice)
                .source(this.source)
                .progress(0D)
                .createTime(new Date())
                .createBy(currentUser.getId())
                .updateTime(new Date())
                .updateBy(currentUser.getId())
                .voiceContent(JSON.toJSONString(voiceContent))
                .type(CallTypeEnum.VOICE.getValue())
                .user("system")
                .openNotice(0)
                .fkId(fkId)
                .fkType(fkType)
                .build();
        return callTask;
    }
}
