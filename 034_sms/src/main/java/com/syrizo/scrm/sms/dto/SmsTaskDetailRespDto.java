/*
 * Shapes one stored SMS send-detail row for the API: from copies the entity's fields and can mask
 * the phone number.
 */
package com.syrizo.scrm.sms.dto;

import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 短信发送明细
 */
@Data
public class SmsTaskDetailRespDto {

    /** 明细编号 */
    private String id;

    private String name;

    private String phone;

    /** 发送人 */
    private Long userId;

    /** 0-待回调 1-成功 2-失败 3-待发送 4-已取消 */
    private Integer status;

    /** 平台返回的结果说明 */
    private String bjyResult;

    /** 是否通过获客链接添加了企微成员 */
    private Integer addWeworkStatus;

    /** 通过获客链接添加的企微成员名字 */
    private List<String> acquisitionName;

    private Date createTime;

    private Date updateTime;

    /**
     * mobileEncrypt 为 true 时手机号脱敏
     */
    public static SmsTaskDetailRespDto from(SmsTaskDetail detail, boolean mobileEncrypt) {
        SmsTaskDetailRespDto respDto = new SmsTaskDetailRespDto();
        // The id shown to clients is the row's num, not its database key.
        respDto.setId(detail.getNum());
        respDto.setName(detail.getName());
        // With mobileEncrypt true the number goes through MobileUtils.encryptMobile; with false it
        // is passed through as stored.
        respDto.setPhone(mobileEncrypt ? MobileUtils.encryptMobile(detail.getPhone()) : detail.getPhone());
        // userId is taken from the row's createBy.
        respDto.setUserId(detail.getCreateBy());
        respDto.setStatus(detail.getStatus());
        respDto.setBjyResult(detail.getBjyResult());
        respDto.setAddWeworkStatus(detail.getAddWeworkStatus());
        respDto.setCreateTime(detail.getCreateTime());
        respDto.setUpdateTime(detail.getUpdateTime());
        // from never fills acquisitionName, so it stays null unless set separately.
        return respDto;
    }
}
