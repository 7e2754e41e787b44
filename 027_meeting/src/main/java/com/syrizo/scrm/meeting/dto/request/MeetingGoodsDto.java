package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

/**
 * 会议商品信息类
 */
@Data
public class MeetingGoodsDto {
    /**
     * ID
     */
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 会议ID
     */
    private Long meetingId;
    /**
     * 房间ID
     */
    private String roomId;

    /**
     * 商品对应的商品id
     */
    private String goodsProductId;

    /**
     * 商品名称
     */
    private String goodsName;

    /**
     * 商品详情链接
     */
    private String goodsDetailUrl;

    /**
     * 商品图片链接
     */
    private String goodsUrl;
    /**
     * 商品原价
     */
    private Long goodsOriginPrice;
    /**
     * 商品现价
     */
    private Long goodsDiscountPrice;
    /**
     * 商品描述
     */
    private String goodsDes;

    /**
     * 商品来源
     */
    private Integer goodsSource;
    /**
     * 分页
     */
    private PageDto pageDto;
}
