/*
 * Builds the response view of a stored call record. The enum codes become EnumDto values, the
 * customer phone can be masked, and the organisation and user names are blanked for voice calls.
 * The static from method creates the object through the Lombok builder, then adjusts the built
 * result.
 */
package com.syrizo.scrm.call.dto.resp;

import com.syrizo.scrm.call.enums.ApiTypeEnum;
import com.syrizo.scrm.call.enums.CanceledEnum;
import com.syrizo.scrm.call.enums.StatusEnum;
import com.syrizo.scrm.call.enums.TypeEnum;
import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.common.service.dto.ScrmLeadsDto;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.entity.CallRecord;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * The all-args constructor is package-private, so outside code builds instances with the builder
 * or the no-args constructor. The builder sets only the fields declared here, so inherited
 * ScrmLeadsDto fields keep their defaults.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CallRecordRespDto extends ScrmLeadsDto {

    private String apiCallId;
    private Long userId;
    private String userName;
    private String userPhone;
    private Long id;
    private String num;
    private String customerName;
    private String customerPhone;
    private EnumDto apiType;
    private Date createTime;
    /**
     * from never sets this field, so it stays false after conversion.
     */
    private boolean isCallMember;
    /**
     * from sets this true only when the record's flag is non-null and equals 1. Null, 0 and any
     * other value give false.
     */
    private boolean isOpenapi;
    private EnumDto canceled;
    private EnumDto userType;
    private String middlePhone;
    private Integer ringingDuration;
    private Integer callDuration;
    private EnumDto type;
    private EnumDto status;
    private String voiceUrl;
    private String orgName;

    /**
     * Only customerPhone is masked when mobileEncrypt is true. userPhone and middlePhone are
     * copied unchanged.
     */
    public static CallRecordRespDto from(CallRecord callRecord, boolean mobileEncrypt) {
        String customerPhone = callRecord.getCustomerPhone();
        CallRecordRespDto callRecordRespDto = CallRecordRespDto.builder()
                .id(callRecord.getId())
                .apiType(EnumDto.from(ApiTypeEnum.get(callRecord.getApiType())))
                .apiCallId(callRecord.getApiCallId())
                .userId(callRecord.getUserId())
                .num(callRecord.getNum())
                .customerName(callRecord.getCustomerName())
                .customerPhone(mobileEncrypt ? MobileUtils.encryptMobile(customerPhone) : customerPhone)
                .ringingDuration(callRecord.getRingingDuration())
                .callDuration(callRecord.getCallDuration())
                .type(EnumDto.from(TypeEnum.get(callRecord.getType())))
                .userName(callRecord.getUserName())
                .userPhone(callRecord.getUserPhone())
                .middlePhone(callRecord.getMiddlePhone())
                .voiceUrl(callRecord.getVoiceUrl())
                .orgName(callRecord.getOrgName())
                .createTime(callRecord.getCreateTime())
                .status(EnumDto.from(StatusEnum.get(callRecord.getStatus())))
                .canceled(EnumDto.from(CanceledEnum.get(callRecord.getCanceled())))
                .isOpenapi(callRecord.getIsOpenapi() != null && callRecord.getIsOpenapi().intValue() == 1)
                .userType(EnumDto.from(CallTypeEnum.get(callRecord.getUserType())))
                .build();
        // voice calls do not expose the organisation or user name
        if(callRecordRespDto.getUserType()!=null&&callRecordRespDto.getUserType().getId()==CallTypeEnum.VOICE.getValue()){
            // Blanked to empty strings, not null, so the fields still hold a value.
            callRecordRespDto.setOrgName("");
            callRecordRespDto.setUserName("");
        }
        // The user-type check runs after build because it reads the converted EnumDto id, not the
        // raw code.
        return callRecordRespDto;

    }


}
