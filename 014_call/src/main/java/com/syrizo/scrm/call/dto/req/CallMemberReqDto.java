package com.syrizo.scrm.call.dto.req;

import lombok.Data;

/**
 * 外呼成员的请求参数
 */
@Data
public class CallMemberReqDto {
}
