package com.syrizo.scrm.groupsend.dto;

import com.syrizo.scrm.common.dto.jsmsg.FileDto;
import com.syrizo.scrm.common.dto.jsmsg.JsNewsDto;
import com.syrizo.scrm.common.dto.jsmsg.MiniProgramDto;

import lombok.Data;

/**
 * 发给一个对象的一条消息内容，文本中的占位符已换成该对象的值
 */
@Data
public class ContentDto {
    /** JsMsgType */
    private String msgType;

    /**
     * Message text for this one target, with its placeholders already replaced.
     */
    private String content;

    /** 图片、视频、文件的素材 id */
    private String mediaId;

    private FileDto file;

    private JsNewsDto news;

    private MiniProgramDto miniprogram;
}
