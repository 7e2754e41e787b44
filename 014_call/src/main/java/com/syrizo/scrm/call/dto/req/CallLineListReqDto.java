package com.syrizo.scrm.call.dto.req;

import lombok.Data;

/**
 * 外呼线路列表查询（无条件，列出合作方的全部线路）
 */
@Data
public class CallLineListReqDto {
}
