package com.syrizo.scrm.marketing.dto;

import com.syrizo.scrm.common.dto.AttachmentDto;

import java.util.List;

import lombok.Data;

/**
 * 加好友欢迎语（及裂变的各种回复话术）：文字和附件
 */
@Data
public class FriendWelcomeDto {
    /** 欢迎语内容 */
    private String text;

    /** 欢迎语附件 */
    private List<AttachmentDto> attachments;
}
