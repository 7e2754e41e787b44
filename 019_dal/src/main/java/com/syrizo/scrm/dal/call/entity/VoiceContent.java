package com.syrizo.scrm.dal.call.entity;

import lombok.Data;

/**
 * 语音外呼任务的播报内容，以 JSON 存在 call_task.voice_content：文字、语音地址或语音素材编号，三者取其一
 */
@Data
public class VoiceContent {
    /** 内容类型，见 VoiceContentTypeEnum */
    private Integer voiceContentType;

    /** 文字内容 */
    private String voiceContent;

    /** 语音文件地址 */
    private String voiceUrl;

    /** 语音素材编号 */
    private String voiceMaterialId;
}
