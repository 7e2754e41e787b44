package com.syrizo.scrm.call.dto.resp;

import lombok.Data;

/**
 * 外呼成员列表的一行
 */
@Data
public class CallMemberRespDto {
}
