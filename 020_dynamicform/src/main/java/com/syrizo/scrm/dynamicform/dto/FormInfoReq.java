package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 客户端打开表单：id为分享id，accessNum为前端生成的访问记录编号（可空）
 */
@Data
public class FormInfoReq {
    /**
     * Share id, unlike the form id that the list queries take.
     */
    private String id;
    private String accessNum;
}
