package com.syrizo.scrm.friendfission.dto;

import lombok.Data;

/**
 * 生成海报的结果
 */
@Data
public class BillboardResultDto {
    /** 海报上传企微后的素材编号 */
    private String mediaId;
    /** 海报地址 */
    private String picUrl;
}
