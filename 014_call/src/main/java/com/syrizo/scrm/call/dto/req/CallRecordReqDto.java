/*
 * Carries the filters, callee details and paging for call-record requests, and turns them into
 * either a DAL query or a new call-record entity. Each public validate method runs the shared
 * current-user check, then adds the checks its endpoint needs, and throws IllegalArgumentException
 * with the given message on failure. to() copies the filters into CallRecordQueryParams, and
 * backward() builds a CallRecord for a call being started. Neither of these two re-checks its
 * inputs, so callers run the matching validate method first. The nested classes shape statistics
 * responses.
 */
package com.syrizo.scrm.call.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.call.dto.resp.CallTaskRespDto;
import com.syrizo.scrm.call.enums.ApiTypeEnum;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.call.dto.CallRecordQueryParams;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallStatistic;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Data
public class CallRecordReqDto {

    //通话记录id
    private Long id;

    //编号
    private String num;

    //成员id
    private String userId;

    //成员id
    private Long callUserId;

    //成员id
    private Set<Long> userIds;

    //节点id
    private String nodeId;

    //被叫手机号
    private String phone;

    //被叫手机号
    private List<String> phones;

    //姓名
    private String name;

    //任务批次下具体的某一条记录
    private Long detailId;

    //开始时间
    private Date startTime;

    //结束时间
    private Date endTime;

    // 呼叫状态
    private Integer status;

    //类型
    private Integer type;

    //用户类型
    private Integer userType;

    //接口类型
    private Integer apiType;

    //分页参数
    private PageDto pageDto;

    //电话任务批次id
    private String batchId;

    //录音链接
    private String voiceUrl;

    //呼叫类型
    private String callType;

    //唯一id
    private String sessionId;

    //客户手机号
    private String customerPhone;

    //中间号手机号
    private String middlePhone;

    //通话时长（开始值）
    private Long callDurationMin;

    //通话时长（结束值）
    private Long callDurationMax;

    /**
     * 校验基础参数
     */
    private void validateBaseParams(CurrentUserInfo currentUserInfo){
        // The null check on the user comes first so the two getter calls below cannot throw
        // NullPointerException on a missing user.
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前用户所属商户id不能为空");
        // isNotBlank rejects an empty or whitespace-only corpId as well as null.
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
    }

    /**
     * 校验查询列表参数
     */
    public void validateListParams(CurrentUserInfo currentUserInfo){
        validateBaseParams(currentUserInfo);
        // Paging is required because to() passes pageDto straight into the query parameters.
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
    }

    /**
     * 校验发起呼叫参数
     */
    public void validateCallParams(CurrentUserInfo currentUserInfo) {
        validateBaseParams(currentUserInfo);
        // At least one callee source must be present. For example, only detailId=5 passes, but
        // null batchId, blank phone and null detailId together fail. ObjectUtils.isEmpty on a Long
        // is true only for null.
        Preconditions.checkArgument(StringUtils.isNotBlank(batchId) || StringUtils.isNotBlank(phone) || !ObjectUtils.isEmpty(detailId), "被叫不能为空");
    }

    /**
     * 校验ID查询参数
     */
    public void validateIdParams(CurrentUserInfo currentUserInfo){
        validateBaseParams(currentUserInfo);
        // Either key is enough, so a lookup by recording link alone passes with a null id.
        Preconditions.checkArgument(!ObjectUtils.isEmpty(id) || StringUtils.isNotBlank(voiceUrl), "id不能为空");
    }

    /**
     * 校验批量查询被叫参数
     */
    public void validateCalledParams(CurrentUserInfo currentUserInfo){
        validateBaseParams(currentUserInfo);
        // A null phones list and an empty one are both rejected.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(phones), "手机号列表不能为空");
    }

    /**
     * Field names change on the way: startTime and endTime become startDate and endDate,
     * callUserId becomes userId, and the String userId becomes memberUserId. bizId comes from the
     * argument, not a field. num, name, type, apiType, batchId, voiceUrl and sessionId are not
     * copied.
     */
    public CallRecordQueryParams to(Long bizId) {
        CallRecordQueryParams queryParams = new CallRecordQueryParams();
        queryParams.setBizId(bizId);
        queryParams.setStartDate(startTime);
        queryParams.setPhones(phones);
        queryParams.setEndDate(endTime);
        queryParams.setStatus(status);
        queryParams.setPageDto(pageDto);
        queryParams.setDetailId(detailId);
        queryParams.setUserId(callUserId);
        queryParams.setUserType(userType);
        queryParams.setMemberUserId(userId);
        queryParams.setCustomerPhone(customerPhone);
        queryParams.setMiddlePhone(middlePhone);
        queryParams.setUserIds(userIds);
        queryParams.setCallDurationMin(callDurationMin);
        queryParams.setCallDurationMax(callDurationMax);
        return queryParams;
    }


    /**
     * The num and phone parameters shadow the fields of the same name, and the parameters are the
     * values used. apiType comes from defaultExtenType through ApiTypeEnum.ofValue, not from the
     * apiType field. currentUser is dereferenced without a null check.
     */
    public CallRecord backward(CurrentUserInfo currentUser, String num, String phone, String name,
                               String userPhone, String apiCallId, String defaultExtenType) {
        return CallRecord.builder().num(num)
                .bizId(currentUser.getBizId())
                .corpId(currentUser.getCorpId())
                .customerName(StringUtils.isNotBlank(name) && name.length() > 20 ? name.substring(0, 20) : name)
                .customerPhone(phone)
                .userType(userType == null ? 0 : userType)
                .apiType(ApiTypeEnum.ofValue(defaultExtenType))
                .callTaskDetailId(detailId)
                .apiCallId(apiCallId)
                .userId(currentUser.getId())
                .userPhone(userPhone)
                .type(type == null ? 0 : type)
                .status(status == null ? 0 : status)
                .canceled(0)
                .isOpenapi(0)
                .nodeId(Objects.isNull(currentUser.getUserNodeId()) ? -1L : currentUser.getUserNodeId())
                .createTime(new Date())
                .createBy(currentUser.getId())
                .updateTime(new Date())
                .updateBy(currentUser.getId())
                .build();
    }

    @Builder
    @Data
    @NoArgsConstructor
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class CallStatisticRespDto {
        private String x; //x轴信息
        private Integer successCount = 0; //拨打成功总数
        private Integer emptyCount = 0; //空号或停机
        private Integer downCount = 0;//关机
        private Integer busyCount = 0;//忙线或拒接
        private Integer nobodyCount = 0;//无人接听
        private Integer hangCount = 0;//用户挂机
        private Integer closeCount = 0;//坐席挂机
        private Integer notSupportCount = 0;//不支持的地区
        private Integer callDuration = 0; //通话时长
        private Integer billCallDuration = 0; //计费通话时长

        /**
         * mode chooses the x label: 1 gives the date, 2 gives the user name, and any other value
         * gives an empty string. For example, mode 2 on a row for user "A" yields x="A". mode is
         * unboxed, so it must be non-null.
         */
        public static CallStatisticRespDto from(CallStatistic callStatistic, Integer mode) {
            String x;
            if (1 == mode) {
                x = callStatistic.getDate();
            } else if(2 == mode){
                x = callStatistic.getUserName();
            } else {
                x = "";
            }
            return CallStatisticRespDto.builder()
                    .x(x)
                    .successCount(callStatistic.getSuccessCount())
                    .callDuration(callStatistic.getCallDuration())
                    .billCallDuration(callStatistic.getBillCallDuration())
                    .emptyCount(callStatistic.getEmptyCount())
                    .downCount(callStatistic.getDownCount())
                    .busyCount(callStatistic.getBusyCount())
                    .nobodyCount(callStatistic.getNobodyCount())
                    .hangCount(callStatistic.getHangCount())
                    .closeCount(callStatistic.getCloseCount())
                    .notSupportCount(callStatistic.getNotSupportCount())
                    .build();

        }
    }


    /**
     * Holds task-level call statistics. It has no mapping method, so callers fill each field
     * through the builder or setters.
     */
    @Builder
    @Data
    @NoArgsConstructor
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class CallTaskDetailStatisticRespDto {
        private Long callTaskId; //计划id
        private List<CallTaskRespDto> users; //成员
        private Integer customerCount; //客户数
        private Integer calledSuccessCount; //成功被叫数
        private Integer calledCount; //已被叫数
        private Double callProgress;//呼叫进度

        private Integer notSupportVoisCount;
        private Integer startVoisCount;// 开始呼叫
        private Integer nobodyVoisCount;// 用户未接听
        private Integer notSendVoisCount;// 未发起通话
        private Integer timeoutVoisCount;// 呼叫超时

    }
}
