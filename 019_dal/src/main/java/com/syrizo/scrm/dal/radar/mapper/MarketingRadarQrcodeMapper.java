/*
 * MyBatis mapper for radar contact-me QR codes; each lookup returns one row for a corpId and
 * marketingRadarNum, one for the designated-member code and one for a given sharer's code, and
 * MyBatis returns null when no row matches.
 */
package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.scrm.dal.radar.entity.MarketingRadarQrcode;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarQrcodeMapper extends Mapper<MarketingRadarQrcode> {
    /** 雷达的指定成员二维码 */
    MarketingRadarQrcode queryRadarQrcode(@Param("corpId") String corpId, @Param("marketingRadarNum") String marketingRadarNum);

    /** 分享人在该雷达的二维码 */
    MarketingRadarQrcode queryShareQrcode(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
                                          @Param("marketingRadarNum") String marketingRadarNum);
}
