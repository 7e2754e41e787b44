/*
 * Maps oauth_short_url, pairing a short URL with the original URL it stands for. Rows carry only a
 * createTime, with no update or delete columns.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 授权短链
 */
@Table(name = "oauth_short_url")
@Getter
@Setter
public class OauthShortUrl {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String shortUrl;

    private String originUrl;

    private Date createTime;
}
