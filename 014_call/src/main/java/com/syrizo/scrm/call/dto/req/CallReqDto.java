package com.syrizo.scrm.call.dto.req;

import lombok.Data;

/**
 * 坐席操作（签入签出、注册、分机类型）的请求参数
 */
@Data
public class CallReqDto {
}
