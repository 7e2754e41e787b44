package com.syrizo.scrm.wework.contacttag.dto;

import lombok.Data;

/**
 * <p>
 *  打标签返回的结果
 * </p>
 *
 */

@Data
public class AttachTagResultDto {
    /**
     * 是否处理完成
     */
    private Integer taskStatus;
    /**
     * 打标签成功数
     */
    private Integer attachTagSuccess;
    /**
     * 打标签失败数
     */
    private Integer attachTagFail;
}
