/*
 * Extends the app add request fields with type name, usage count, release, open and review states,
 * package ID and a JSON extension.
 */
package com.syrizo.scrm.app.center.dto.resp;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.app.center.dto.req.AppAddReqDto;

import lombok.Data;

@Data
public class AppInfoRespDto extends AppAddReqDto {

    private String typeName;

    // 使用数量
    private Integer useCount;

    private Integer isRelease;

    private Integer isOpen;

    /**
     * 应用配置
     */
    private String configJson;

    private Integer reviewStatus;

    private Long pkgId;

    private JSONObject exten;
}
