package com.syrizo.scrm.groupinvite.dto;

import com.syrizo.scrm.common.dto.AttachmentDto;

import java.util.List;

import lombok.Data;

/**
 * 邀请进群的消息内容：文本与附件（图片、链接、视频、小程序、文件），群二维码另附在最后
 */
@Data
public class GroupInviteContentDto {
    /**
     * 文本内容
     */
    private String text;

    /**
     * 附件
     */
    private List<AttachmentDto> attachments;
}
