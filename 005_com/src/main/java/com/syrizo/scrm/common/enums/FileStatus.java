/*
 * Processing status of an archived session file: values 0 to 3 follow the processing steps, and
 * negative values mark a failure.
 */
package com.syrizo.scrm.common.enums;

/**
 * 会话存档文件的处理状态：拉下后转存到对象存储，语音再转成 mp3，最后写入消息索引
 */
public enum FileStatus {
    INIT(0),
    ALREADY_TO_OSS(1),
    HAVE_CONVERT_TO_MP3(2),
    ALREAD_SYNC_ES(3),
    FAIL(-1),
    CONVERT_TO_MP3_FAIL(-2);

    private final Integer status;

    FileStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
