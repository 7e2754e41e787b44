package com.syrizo.scrm.chat.dto;


import lombok.Data;

/**
 * amr 语音转成 mp3 后的文件地址
 */
@Data
public class ResolvedAmrBasicInfoDto {
    private String resolvedPath;
}
