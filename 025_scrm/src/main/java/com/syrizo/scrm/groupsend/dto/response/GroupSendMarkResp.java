/*
 * Plain result holder. The all-args constructor takes code first, then msg, in declaration order.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 标记发送的结果：code 0 成功，1 失败（msg 为原因）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupSendMarkResp {
    private Integer code;

    private String msg;
}
