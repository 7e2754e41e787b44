/*
 * Turns a stored call record into a response object for contact call history. Lombok generates the
 * accessors, builder and constructors. The static factory copies the record's fields and maps each
 * numeric code through its enum lookup into an EnumDto. It masks the customer phone only when
 * asked to. It blanks the user and organisation names for voice-number calls.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.wework.contact.service.impl.ApiTypeEnum;
import com.syrizo.scrm.wework.contact.service.impl.CanceledEnum;
import com.syrizo.scrm.wework.contact.service.impl.StatusEnum;
import com.syrizo.scrm.wework.contact.service.impl.TypeEnum;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@NoArgsConstructor
public class ContactCallRecordRespDto {
    private Long id;

    private String num;

    private String customerName;

    private String customerPhone;

    private EnumDto apiType;

    private String apiCallId;

    private Long userId;

    private String userName;

    private String userPhone;

    private String middlePhone;

    private Integer ringingDuration;

    private Integer callDuration;

    private EnumDto type;

    private EnumDto status;

    private String voiceUrl;

    private String orgName;

    private Date createTime;

    /**
     * Never set by the factory, so a DTO built through from keeps the default false.
     */
    private boolean isCallMember;

    /**
     * The factory sets this to true only when the record's open-API flag equals 1; any other value
     * gives false.
     */
    private boolean isOpenapi;

    private EnumDto canceled;

    private EnumDto userType;

    /**
     * Only the customer phone is masked when mobileEncrypt is true, while the user and middle
     * phones are always copied unchanged.
     */
    public static ContactCallRecordRespDto from(CallRecord callRecord, boolean mobileEncrypt) {
        String customerPhone = callRecord.getCustomerPhone();
        // Despite its name, this holds the finished DTO rather than a builder, so the blanking
        // step below changes it through its setters.
        ContactCallRecordRespDto builder = ContactCallRecordRespDto.builder()
                .id(callRecord.getId())
                .num(callRecord.getNum())
                .customerName(callRecord.getCustomerName())
                .customerPhone(mobileEncrypt ? MobileUtils.encryptMobile(customerPhone) : customerPhone)
                .apiType(EnumDto.from(ApiTypeEnum.get(callRecord.getApiType())))
                .apiCallId(callRecord.getApiCallId())
                .userId(callRecord.getUserId())
                .userName(callRecord.getUserName())
                .userPhone(callRecord.getUserPhone())
                .middlePhone(callRecord.getMiddlePhone())
                .ringingDuration(callRecord.getRingingDuration())
                .callDuration(callRecord.getCallDuration())
                .type(EnumDto.from(TypeEnum.get(callRecord.getType())))
                .status(EnumDto.from(StatusEnum.get(callRecord.getStatus())))
                .canceled(EnumDto.from(CanceledEnum.get(callRecord.getCanceled())))
                .isOpenapi(callRecord.getIsOpenapi() == 1)
                .voiceUrl(callRecord.getVoiceUrl())
                .orgName(callRecord.getOrgName())
                .createTime(callRecord.getCreateTime())
                .userType(EnumDto.from(CallTypeEnum.get(callRecord.getUserType())))
                .build();
        //音号拨打，用户姓名、归属企业名称置为空
        if (builder.getUserType() != null && builder.getUserType().getId() == CallTypeEnum.VOICE.getValue()) {
            // The null check keeps records with no mapped user type untouched, and the fields are
            // set to empty strings, not null.
            builder.setUserName("");
            builder.setOrgName("");
        }
        return builder;
    }

}
