/*
 * Maps one row of wework_file: a file referenced by an archived message, with its metadata, stored
 * addresses and a processing status. WeworkFileMapper selects rows by status and type and writes
 * addresses and status back through batchUpdateFile.
 */
package com.syrizo.scrm.dal.chat.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 会话存档中的文件
 */
@Table(name = "wework_file")
@Getter
@Setter
public class WeworkFile {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String msgId;

    private Date msgTime;

    private String type;

    private String mediaData;

    /**
     * md5 lets a merchant reuse an earlier stored copy, because selectExistsFileUrlByBizIdAndMd5
     * looks up an existing address by bizId and md5.
     */
    private String md5;

    private String fileName;

    private String fileExt;

    private Long fileSize;

    private Integer duration;

    private String fileUrl;

    /**
     * A second address for a transcoded copy, kept apart from fileUrl.
     */
    private String transcodeFileUrl;

    private Integer status;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
