/*
 * Maps one row of wework_mixed_file, a file inside a mixed message, holding both the archive's
 * file id and the address of the stored copy. Its mapper declares no queries of its own, so all
 * access goes through the generic Mapper operations.
 */
package com.syrizo.scrm.dal.chat.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 混合消息中的文件（按 md5Sum 去重）：sdkFileId 为存档中的文件 id，ossUrl 为转存后的地址
 */
@Data
@Table(name = "wework_mixed_file")
public class WeworkMixedFile {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String msgId;
    private String type;
    private String sdkFileId;
    private String md5Sum;
    private String sha1Str;
    private String fileName;
    private String fileExt;
    /**
     * fileSize is an Integer here, so the largest size it can hold is 2147483647 bytes.
     */
    private Integer fileSize;
    private Integer duration;
    private String fileUrl;
    private String ossUrl;
    private String urlMd5;
    private Integer status;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
}
