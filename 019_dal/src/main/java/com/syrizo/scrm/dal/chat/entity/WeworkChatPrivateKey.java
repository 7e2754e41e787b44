/*
 * Maps one row of wework_chat_private_key, a private key stored for one key version of an
 * enterprise; the id is generated by the database on insert.
 */
package com.syrizo.scrm.dal.chat.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会话存档的消息加密私钥：一个公钥版本一条
 */
@Data
@Table(name = "wework_chat_private_key")
public class WeworkChatPrivateKey {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;
    private String corpId;
    /**
     * This is the version number paired with privateKey, and ChatConfigDto.validate requires it to
     * be non-null.
     */
    private Integer version;
    private String privateKey;
    private Integer isDeleted;
    private Date createTime;
    private Date updateTime;
}
