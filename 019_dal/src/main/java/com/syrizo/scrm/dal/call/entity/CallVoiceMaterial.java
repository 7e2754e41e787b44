/*
 * Table row in call_voice_material for a merchant's voice-call material, holding text or voice
 * content according to its type, with soft delete through isDeleted. It also stores the creator
 * and updater names next to their ids.
 */
package com.syrizo.scrm.dal.call.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 语音外呼素材
 */
@Table(name = "call_voice_material")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallVoiceMaterial {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    /** 素材类型，见 VoiceMaterialTypeEnum */
    private Integer type;

    /** 文字内容或语音地址 */
    private String content;

    /**
     * File name for a voice material; content holds its address.
     */
    private String voiceFileName;

    private Long callTaskId;

    private Integer isDeleted;

    private Long createBy;

    private String createName;

    private Date createTime;

    private Long updateBy;

    private String updateName;

    private Date updateTime;
}
