/*
 * Looks up stored short-URL records either by the short URL or by the origin URL.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.OauthShortUrl;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OauthShortUrlMapper extends Mapper<OauthShortUrl> {
    /**
     * Returns one record or null; more than one match makes MyBatis throw.
     */
    OauthShortUrl getByShortUrl(@Param("shortUrl") String shortUrl);
    OauthShortUrl queryShortUrlByOriginUrl(@Param("originUrl") String originUrl);
}
