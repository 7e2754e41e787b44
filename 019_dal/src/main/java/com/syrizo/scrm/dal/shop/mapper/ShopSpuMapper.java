/*
 * Mapper for shop_spu and the widest product entry point. It offers lookups by productId,
 * outProductId or SpuProductIdReq, paged lists driven by GoodsListQueryParam or by explicit offset
 * and pageSize, per-status counts and batch writes. Two default methods turn raw {status, cnt}
 * rows into a status-to-count map, and batchUpdate loops over updateByProductId. Methods that take
 * a single unannotated object, such as queryProductIdsByStatusAndPage or queryByProductIdReq,
 * expose that object's properties to the statement by name.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.dto.GoodsListQueryParam;
import com.syrizo.scrm.dal.shop.dto.SpuProductIdReq;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * tk.mybatis Mapper<ShopSpu> adds generic CRUD by entity and primary key.
 */
public interface ShopSpuMapper extends Mapper<ShopSpu> {
    List<ShopSpu> selectByProductIds(@Param("productIds") Collection<String> productIds);

    /**
     * Single-object return: null when absent, and TooManyResultsException if more than one row
     * matches.
     */
    ShopSpu queryByProductId(@Param("productId") String productId);

    /** 小程序下创建时间不早于fromDate、状态在statuses内的商品, 按id分页 */
    List<ShopSpu> queryNotFinishedWithStatus(@Param("appId") String appId, @Param("fromDate") Date fromDate,
            @Param("statuses") Collection<Integer> statuses, @Param("start") int start, @Param("pageSize") int pageSize);

    /** 小程序下某状态的商品数 */
    Integer queryCountByStatus(@Param("appId") String appId, @Param("status") Integer status);

    /** 小程序下每个状态的商品数: 行 {status, cnt} */
    List<Map<String, Object>> selectStatusCounts(@Param("appId") String appId);

    /** 小程序下商品状态到商品数 */
    default Map<Integer, Integer> countByStatus(String appId) {
        // Builds a fresh map on each call; an applet with no products yields an empty map, not
        // null.
        Map<Integer, Integer> status2Count = new HashMap<>();
        for (Map<String, Object> row : selectStatusCounts(appId)) {
            // Both columns are read through Number and narrowed with intValue, so any numeric type
            // the driver returns is accepted. A repeated status keeps the later count. For
            // example, rows {status=1, cnt=3} and {status=2, cnt=7} give {1=3, 2=7}.
            status2Count.put(((Number) row.get("status")).intValue(), ((Number) row.get("cnt")).intValue());
        }
        return status2Count;
    }

    /** productIds 中小程序已有的商品id */
    Set<String> existsProductIds(@Param("appId") String appId, @Param("productIds") Collection<String> productIds);

    /**
     * The whole list goes into one call, which returns the affected row count.
     */
    int batchInsert(@Param("list") List<ShopSpu> list);

    /** 按 productId (为空时按 id) 更新非空字段 */
    int updateByProductId(ShopSpu spu);

    /** 逐个按 productId 更新非空字段 */
    default void batchUpdate(List<ShopSpu> list) {
        // Runs one update per element, in order, and discards the returned counts. Without a
        // surrounding transaction, a failure midway keeps the earlier updates. An empty list
        // issues no statement.
        list.forEach(this::updateByProductId);
    }

    /** 商品列表(数据库分页)的商品id */
    List<String> queryProductIdsByStatusAndPage(GoodsListQueryParam param);

    /**
     * Takes the same GoodsListQueryParam as queryProductIdsByStatusAndPage to give the total
     * behind a page. Because the return is a primitive int, a null result makes MyBatis throw
     * BindingException.
     */
    int countByStatusAndPage(GoodsListQueryParam param);

    /** 主体下每个状态的商品数: 行 {status, cnt} */
    List<Map<String, Object>> selectStatusCountsByBizId(@Param("bizId") Long bizId);

    /** 主体下商品状态到商品数 */
    default Map<Integer, Integer> countByStatusWithBizId(Long bizId) {
        // Fresh map per call; a bizId with no products gives an empty map.
        Map<Integer, Integer> status2Count = new HashMap<>();
        for (Map<String, Object> row : selectStatusCountsByBizId(bizId)) {
            // Rows whose status is null are skipped, so products without a status are left out of
            // the map. For example, rows {status=null, cnt=4} and {status=1, cnt=9} give {1=9}.
            if (row.get("status") != null) {
                status2Count.put(((Number) row.get("status")).intValue(), ((Number) row.get("cnt")).intValue());
            }
        }
        return status2Count;
    }

    /** 逻辑删除 */
    int deleteByProductId(@Param("productId") String productId);

    /**
     * Only productId is bound. Single-object return, so the result is null when absent and
     * TooManyResultsException is thrown on several matches.
     */
    ShopSpu queryByBizIdAndProductId(@Param("productId") String productId);

    /**
     * Binds bizId and productId; the same single-object rule applies.
     */
    ShopSpu queryByBizIdAndProductIdIncludeDeleted(@Param("bizId") Long bizId, @Param("productId") String productId);

    /**
     * Binds the SpuProductIdReq properties by name. SpuProductIdReq.validate rejects requests
     * where both ids are blank, and this method does not call it.
     */
    ShopSpu queryByProductIdReq(SpuProductIdReq req);

    /** appId 为空时不限小程序 */
    List<ShopSpu> queryByProductIds(@Param("appId") String appId, @Param("productIds") Collection<String> productIds);

    /** 商品id或外部商品id在 ids 中的商品 */
    List<ShopSpu> queryByProductIdsOrOutProductId(@Param("bizId") Long bizId, @Param("ids") Collection<String> ids,
            @Param("source") Integer source);

    /**
     * Takes product ids and out product ids as separate collections, unlike
     * queryByProductIdsOrOutProductId, which receives one mixed collection.
     */
    List<ShopSpu> queryByProductsBy(@Param("bizId") Long bizId, @Param("productIds") Collection<String> productIds,
            @Param("outProductIds") Collection<String> outProductIds, @Param("source") Integer source);

    /** 网校课程对应的商品(含已删除) */
    List<ShopSpu> queryNetSchoolCourse(@Param("bizId") Long bizId, @Param("appId") String appId,
            @Param("outProductIds") List<String> outProductIds, @Param("source") Integer source);

    /**
     * Paged by explicit offset and pageSize rather than a PageDto. queryProductListCount takes the
     * same filters without the paging arguments, to give the total.
     */
    List<ShopSpu> queryProductList(@Param("bizId") Long bizId, @Param("shopId") String shopId, @Param("title") String title,
            @Param("status") Integer status, @Param("platform") Integer platform, @Param("offset") Integer offset,
            @Param("pageSize") Integer pageSize);

    /**
     * Has the same filter arguments as queryProductList without offset and pageSize. Its Integer
     * return can be null where an int would throw.
     */
    Integer queryProductListCount(@Param("bizId") Long bizId, @Param("shopId") String shopId, @Param("title") String title,
            @Param("status") Integer status, @Param("platform") Integer platform);
}
