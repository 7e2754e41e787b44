/*
 * Packs a merchant id, goods type, goods id and school id into one fixed-width digit string, and
 * reads each field back by its fixed offset. Strings of 16 characters carry no school field and
 * resolve to the default school.
 */
package com.syrizo.scrm.system.utils;

import com.syrizo.scrm.common.service.dto.NetSchoolGoodsDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetSchoolGoodsId {

    private static final Logger log = LoggerFactory.getLogger(NetSchoolGoodsId.class);

    private static final String FORMAT = "%06d%02d%08d%04d";

    public static final Integer DEFAULT_SCHOOL_ID = 2;

    private NetSchoolGoodsId() {
    }


    public static String getId(Long bizId, NetSchoolGoodsDto goodsDto) {
        // Example: bizId 12, type 3, id 456 and school 7 give 00001203000004560007; the read-back
        // offsets assume no value outgrows its width.
        return String.format(FORMAT, bizId, goodsDto.getGoodsType(), goodsDto.getId(), goodsDto.getSchoolId());
    }

    public static Long getOriginId(String productId) {
        return Long.parseLong(productId.substring(8, 16));
    }

    public static Integer getGoodsType(String productId) {
        return Integer.parseInt(productId.substring(6, 8));
    }

    public static Integer getSchoolId(String productId) {
        if (productId.length() == 16) {
            return DEFAULT_SCHOOL_ID;
        }
        try{
            return Integer.parseInt(productId.substring(16, 20));
        }catch (Exception e){
            log.info("解析productId:{}失败", productId);
            return DEFAULT_SCHOOL_ID;
        }
    }
}
