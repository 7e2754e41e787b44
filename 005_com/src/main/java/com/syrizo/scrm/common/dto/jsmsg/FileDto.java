/*
 * Content of a file, image, video or voice message. validate checks the file URL, and
 * voiceValidate checks the voice fields.
 */
package com.syrizo.scrm.common.dto.jsmsg;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 文件、图片、视频、语音消息内容
 */
@Data
public class FileDto {
    private String fileUrl;
    private String fileName;
    /** 语音的发送地址 */
    private String extraUrl;
    /** 语音时长（秒） */
    private Integer voiceTime;

    /**
     * Throws IllegalArgumentException if fileUrl is blank.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(fileUrl), "fileUrl can not be null or empty");
    }

    /**
     * Checks only extraUrl and voiceTime and not fileUrl; call validate as well when the file URL
     * must also be present.
     */
    public void voiceValidate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(extraUrl), "extraUrl can not be null or empty");
        Preconditions.checkArgument(voiceTime != null, "voiceTime can not be null");
    }
}
