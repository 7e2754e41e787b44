package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.meeting.dto.request.MeetingJSAPIConfigDto;
import lombok.Data;

/**
 * 支付预下单返回信息
 */
@Data
public class MeetingPayInitResp {

    /**
     * jsapi支付需要的数据
     */
    private MeetingJSAPIConfigDto configData;

}
