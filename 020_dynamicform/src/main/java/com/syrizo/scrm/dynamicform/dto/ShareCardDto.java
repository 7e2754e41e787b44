package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 侧边栏分享卡片
 */
@Data
public class ShareCardDto {
    private String formName;
    private String avatar;
    private String formDesc;
    private String url;
}
