/*
 * Carries file metadata; in fastjson output, contentType and status are renamed to fileType and
 * fileStatus.
 */
package com.syrizo.scrm.vip.dto.file;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class WeworkFileDto {
    private String uniqueId;
    private String fileUrl;
    private String transcodeFileUrl;
    private String fileName;
    @JSONField(name = "fileType")
    private int contentType;
    private String fileTypeStr;
    @JSONField(name = "fileStatus")
    private int status;
    private String videoCover;

    /**
     * Takes the text after the last dot, so "a.tar.gz" gives "gz"; a name with no dot, or one
     * ending in a dot, leaves fileTypeStr unchanged.
     */
    public void initFileTypeStr(){
        if(StringUtils.isNotEmpty(fileName)){
            int index = fileName.lastIndexOf(".");
            if(index > -1 && index != fileName.length()-1){
                fileTypeStr = fileName.substring(index+1);
            }
        }
    }
}
