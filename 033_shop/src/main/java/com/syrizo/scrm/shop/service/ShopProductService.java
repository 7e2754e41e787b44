/*
 * Declares the shop product operations on a mini-program store. Adding a product returns the
 * weixin SDK's SpuItemDto. Delete, listing, delisting and detail take a SpuProductIdReq, and
 * detail returns a loose Map of fields. The list and statusCount calls return list rows and status
 * totals. Two check-and-insert methods sync SDK product items into local storage: one takes an
 * applet app id, and the other also takes a list of spu ids and returns a list.
 */
package com.syrizo.scrm.shop.service;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuGetResp;

import com.syrizo.scrm.dal.shop.dto.SpuProductIdReq;
import com.syrizo.scrm.shop.dto.spu.req.SpuAddReq;
import com.syrizo.scrm.shop.dto.spu.req.SpuListQueryParam;
import com.syrizo.scrm.shop.dto.spu.req.SpuUpdateReq;
import com.syrizo.scrm.goods.resp.SpuListItem;
import com.syrizo.scrm.goods.resp.SpuStatusStatisticResp;

import java.util.List;
import java.util.Map;

/**
 * 商品管理服务
 */
public interface ShopProductService {

    /**
     * 新增商品
     * @param spuAddReq 新增商品请求
     * @return 新增商品响应
     */
    SpuItemDto add(SpuAddReq spuAddReq);


    /**
     * 更新商品
     * @param spuUpdateReq 更新商品请求
     */
    void update(SpuUpdateReq spuUpdateReq);

    /**
     * Takes a mini-program id, both a spuId and an outProductId, a userContext string and an
     * appletAppId, and returns the SDK's SpuGetResp for the product.
     */
    SpuGetResp queryAndUpdateSpu(Long miniprogramId, String spuId, String outProductId, String userContext, String appletAppId);

    /**
     * 删除商品
     * @param spuProductIdReq spuProductIdReq
     */
    void del(SpuProductIdReq spuProductIdReq);


    /**
     * 上架
     * @param spuProductIdReq spuProductIdReq
     */
    void listing(SpuProductIdReq spuProductIdReq);

    /**
     * 下架
     * @param spuProductIdReq spuProductIdReq
     */
    void delisting(SpuProductIdReq spuProductIdReq);

    /**
     * 查询详情
     * @param spuProductIdReq spuProductIdReq
     */
    Map<String,Object> detail(SpuProductIdReq spuProductIdReq);

    /**
     * 查询商品
     */
    SpuStatusStatisticResp statusCount();


    /**
     * 查询商品列表
     */
    List<SpuListItem> list(SpuListQueryParam spuListQueryParam);

    /**
     * 判断商品是否存在并往本地数据库插入商品
     */
    void checkExistInEsAndInsert(List<SpuItemDto> spuItemDtoList, String appletAppId);

    /**
     * 判断商品是否存在并往本地数据库插入商品
     */
    List<SpuItemDto> checkExistInDbAndInsert(String appId, List<String> spuIdList, List<SpuItemDto> spuItemDtoList);

    /**
     * 更新本地商品信息
     */
    void updateLocalSpuByProductId(String productId, String appletAppId);
}
