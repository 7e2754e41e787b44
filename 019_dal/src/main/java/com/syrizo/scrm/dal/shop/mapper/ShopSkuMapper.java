/*
 * Mapper for shop_sku. It reads skus by product, sums stock per product into SkuStatisticResult,
 * deletes and updates by sku id, and finds a product's lowest price. Its default methods adapt
 * string ids to the Long-typed statements with Long.valueOf. batchUpdate is a loop over
 * updateBySkuId, not a single statement.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.dto.SkuStatisticResult;
import com.syrizo.scrm.dal.shop.entity.ShopSku;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ShopSkuMapper extends Mapper<ShopSku> {
    /**
     * Single-object return: null when no sku matches, and TooManyResultsException when a product
     * has more than one sku row matched by the statement.
     */
    ShopSku selectByProductId(@Param("productId") String productId);

    /** 小程序下某商品的全部sku */
    List<ShopSku> queryByProductId(@Param("appId") String appId, @Param("productId") Long productId);

    /** 按skuId删除; appId为空时不限小程序 */
    int deleteBySkuIds(@Param("appId") String appId, @Param("skuIds") Collection<Long> skuIds);

    /** 每个商品的sku库存合计 */
    List<SkuStatisticResult> statisticByProductIds(@Param("appId") String appId, @Param("productIds") Collection<String> productIds);

    /** 小程序下这些商品的全部sku */
    List<ShopSku> queryByProductIds(@Param("appId") String appId, @Param("productIds") Collection<String> productIds);

    /** queryByProductId with the product id as text */
    default List<ShopSku> queryByProductId(String appId, String productId) {
        // Parses the text id first, so "1024" becomes 1024L. Null or non-numeric text throws
        // NumberFormatException before any query runs.
        return queryByProductId(appId, Long.valueOf(productId));
    }

    /** 删除一个商品下的这些sku (skuId 全局唯一, 故不再限小程序) */
    default int deleteBySkuIds(String productId, Set<String> skuIds) {
        // Each skuId string is parsed with Long.valueOf, so a single non-numeric id throws
        // NumberFormatException and nothing is deleted. An empty set passes an empty list to the
        // Long overload.
        return deleteBySkuIds((String) null, skuIds.stream().map(Long::valueOf).collect(Collectors.toList()));
    }

    /**
     * The whole list goes into one call, which returns the affected row count.
     */
    int batchInsert(@Param("list") List<ShopSku> list);

    /** 按 skuId 更新非空字段 */
    int updateBySkuId(ShopSku sku);

    /** 逐个按 skuId 更新非空字段 */
    default void batchUpdate(List<ShopSku> list) {
        // Issues one update statement per element, in list order, and discards the per-row counts
        // from updateBySkuId. A failure partway through leaves the earlier rows updated unless the
        // caller runs this inside a transaction. An empty list issues no statement.
        list.forEach(this::updateBySkuId);
    }

    /** 逻辑删除商品的全部sku */
    int deleteByProductId(@Param("productId") String productId);

    /** 逻辑删除商品的这些sku */
    int deleteByStringSkuIds(@Param("productId") String productId, @Param("skuIds") Set<String> skuIds);

    /**
     * List return, so an unknown productId gives an empty list rather than null.
     */
    List<ShopSku> queryByStringProductId(@Param("productId") String productId);

    /** 商品某状态的sku的最低售价 */
    Long queryMinPrice(@Param("bizId") Long bizId, @Param("status") int status, @Param("productId") String productId);

    /** 网校课程对应的sku(含已删除) */
    List<ShopSku> queryNetSchoolCourse(@Param("bizId") Long bizId, @Param("appId") String appId,
            @Param("outProductIds") List<String> outProductIds, @Param("source") Integer source);

    List<ShopSku> selectByProductIds(@Param("productIds") List<String> productIds);
}
