/*
 * One row of the voice-material list, combining the stored material fields with the creator's
 * display name and a per-viewer permission flag that tells the front end whether edit and delete
 * are allowed.
 */
package com.syrizo.scrm.common.service.dto.resp.voicematerial;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 语音外呼素材列表的一行
 */
@Data
public class VoiceMaterialListResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 素材编号 */
    private String id;

    private String name;

    /** 素材类型，见 VoiceMaterialTypeEnum */
    private Integer type;

    /** 语音文件名 */
    private String fileName;

    /** 文字内容或语音地址 */
    private String content;

    /**
     * Time the material was created.
     */
    private Date createTime;

    /** 创建人名称 */
    private String creator;

    /** 能否修改、删除：1 能（创建人或其上级），0 不能 */
    private Integer permission;
}
