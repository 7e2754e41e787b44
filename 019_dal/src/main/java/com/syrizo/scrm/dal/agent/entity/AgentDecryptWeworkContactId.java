/*
 * Row for agent_decrypt_wework_contact_id, with Lombok getters and setters on every field. It
 * holds one encryptContactId/decryptContactId pair under a bizId.
 * AgentDecryptWeworkContactIdMapper looks these pairs up in either direction.
 */
package com.syrizo.scrm.dal.agent.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 代开发应用下客户的密文 id 与明文 id
 */
@Table(name = "agent_decrypt_wework_contact_id")
@Getter
@Setter
public class AgentDecryptWeworkContactId {
    /**
     * Set by the database on insert (IDENTITY).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String encryptContactId;

    private String decryptContactId;

    private Date createTime;

    private Date updateTime;
}
