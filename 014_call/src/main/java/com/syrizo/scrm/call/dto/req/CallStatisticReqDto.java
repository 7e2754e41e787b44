/*
 * Carries a call statistics request and checks it before use. Both validators first require a
 * current user with a merchant id and a non-blank corp id, and the statistics check also demands a
 * mode and both dates. to(bizId) then builds the query params, with the merchant id supplied by
 * the caller.
 */
package com.syrizo.scrm.call.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.call.dto.CallStatisticQueryParams;

import java.util.Date;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 外呼统计的请求：按天（mode 1）或按员工汇总的查询，及重新统计一天的通话
 */
@Data
public class CallStatisticReqDto {

    /** 统计模式：1 按天，其他按员工 */
    private Integer mode;

    /** 统计开始日期 yyyy-MM-dd */
    private String startDate;

    /** 统计结束日期 yyyy-MM-dd */
    private String endDate;

    /** 组织编号 */
    private String nodeId;

    /** 员工编号 */
    private String userId;

    /** 呼入/呼出 */
    private Integer type;

    /** 外呼方式 */
    private Integer userType;

    /** 以下由定时统计传入 */
    private Long bizId;

    private String corpId;

    private Date startTime;

    private Date endTime;

    /**
     * Shared precondition for both validators; each failed check throws IllegalArgumentException
     * carrying its message.
     */
    private void validateBaseParams(CurrentUserInfo currentUserInfo) {
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前用户所属商户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
    }

    public void validateStatisticParams(CurrentUserInfo currentUserInfo) {
        validateBaseParams(currentUserInfo);
        Preconditions.checkArgument(mode != null, "统计模式不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate), "统计时间不能为空");
    }

    /**
     * Analysis needs only the user checks, so mode and dates may be empty here.
     */
    public void validateAnalyseParams(CurrentUserInfo currentUserInfo) {
        validateBaseParams(currentUserInfo);
    }

    /**
     * 转成查询参数
     */
    public CallStatisticQueryParams to(Long bizId) {
        // Only mode, type, userType and the two date strings are copied; nodeId, userId, corpId
        // and the Date fields are not, and bizId comes from the argument rather than this object's
        // bizId field.
        CallStatisticQueryParams queryParams = new CallStatisticQueryParams();
        queryParams.setBizId(bizId);
        queryParams.setMode(mode);
        queryParams.setType(type);
        queryParams.setUserType(userType);
        queryParams.setStartDate(startDate);
        queryParams.setEndDate(endDate);
        return queryParams;
    }
}
