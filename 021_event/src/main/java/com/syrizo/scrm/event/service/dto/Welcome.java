package com.syrizo.scrm.event.service.dto;

import com.syrizo.scrm.common.dto.AttachmentDto;

import java.util.List;

import lombok.Data;

/**
 * 欢迎语：文本与附件（stored as JSON by the welcome configs and read back as this type）
 */
@Data
public class Welcome {

    private String text;

    /**
     * A list, so JSON round trips keep attachment order.
     */
    private List<AttachmentDto> attachments;
}
