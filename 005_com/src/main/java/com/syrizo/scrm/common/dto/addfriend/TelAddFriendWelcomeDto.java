/*
 * Welcome message for a phone-number add-friend task: a text plus a list of attachments.
 */
package com.syrizo.scrm.common.dto.addfriend;

import com.syrizo.scrm.common.dto.AttachmentDto;

import java.util.List;

import lombok.Data;

/**
 * 手机号加好友任务的好友欢迎语：文本和附件
 */
@Data
public class TelAddFriendWelcomeDto {

    private String text;

    private List<AttachmentDto> attachments;
}
