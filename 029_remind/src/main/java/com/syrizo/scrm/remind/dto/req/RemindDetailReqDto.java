/*
 * One remind entry: which WeCom member receives it and when, plus optional contact or group ids
 * and their type. validateParam checks only the member and the send time.
 */
package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 提醒明细: 提醒哪个成员、何时发送
 */
@Data
public class RemindDetailReqDto {

    /**
     * 接收提醒的企业微信成员编号
     */
    private String weworkUserNum;

    /**
     * 发送时间
     */
    private Date sendTime;

    /**
     * 联系人id或群id(多个以逗号分隔)
     */
    private String extraParam;

    /**
     * 1-联系人, 2-群
     */
    private Integer extraType;

    public RemindDetailReqDto() {
    }

    public RemindDetailReqDto(String weworkUserNum, Date sendTime, String extraParam, Integer extraType) {
        this.weworkUserNum = weworkUserNum;
        this.sendTime = sendTime;
        this.extraParam = extraParam;
        this.extraType = extraType;
    }

    /**
     * Fails with IllegalArgumentException on a null or blank weworkUserNum or a null sendTime;
     * extraParam and extraType may stay null.
     */
    public void validateParam() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "提醒成员不能为空");
        Preconditions.checkArgument(Objects.nonNull(sendTime), "提醒时间不能为空");
    }
}
