/*
 * Maps one row of wework_unique_file, one stored copy per distinct content keyed by sha1Str, the
 * same hash column that WeworkMixedFile carries. Its mapper adds nothing beyond the generic
 * operations.
 */
package com.syrizo.scrm.dal.chat.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会话存档文件按内容（sha1）去重后的一份：url 为其在对象存储中的地址
 */
@Data
@Table(name = "wework_unique_file")
public class WeworkUniqueFile {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String sha1Str;
    private String url;
    private String urlMd5;
    private String fileFormat;
    private Integer fileSize;
    /**
     * duration is a Long here, but an Integer in WeworkFile and WeworkMixedFile.
     */
    private Long duration;
    private Date createTime;
    private Date updateTime;
}
