/*
 * Entity mapped to biz_api_config with an identity id: a secret tied to a merchant bizId plus
 * timestamps, accessed through BizApiConfigMapper's generic CRUD.
 */
package com.syrizo.scrm.dal.biz.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户开放接口配置
 */
@Table(name = "biz_api_config")
@Getter
@Setter
public class BizApiConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /** 接口密钥 */
    private String secret;

    private Date createTime;

    private Date updateTime;
}
