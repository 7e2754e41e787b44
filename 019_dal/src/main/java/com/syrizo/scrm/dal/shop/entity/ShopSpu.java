package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商品
 */
@Table(name = "shop_spu")
@Getter
@Setter
public class ShopSpu {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String productId;

    private String outProductId;

    private String title;

    private Integer source;

    private Long netSchoolId;

    private Integer netSchoolGoodsType;

    private String spuBody;

    private String courseFormat;

    private String livePlatform;

    private Integer isDeleted;

    private Date createTime;
}
