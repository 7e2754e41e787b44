/*
 * Response row pairing an activity id with a WeCom member number and that member's reminder send
 * status.
 */
package com.syrizo.scrm.remind.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RemindUserRespDto {
    /**
     * 活动id
     */
    private Long meetingId;

    /**
     * 企业微信成员编号
     */
    private String weworkUserNum;

    /**
     * 提醒发送状态
     */
    private Integer sendStatus;
}
