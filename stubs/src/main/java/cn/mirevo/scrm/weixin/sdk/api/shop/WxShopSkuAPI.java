/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's sku API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuUpdateStockReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuUpdatePriceReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuUpdateReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuIdReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuBatchAddReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SkuBatchAddResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SkuGetListResp;

import org.springframework.stereotype.Component;

@Component
public class WxShopSkuAPI extends WxShopBaseAPI {

    /** All skus of one product. */
    public SkuGetListResp skuGetBatch(String accessToken, SkuGetListReq req) {
        return post("/product/sku/get_list", accessToken, req, SkuGetListResp.class);
    }

    /** Deletes one sku; an error answer throws. */
    public ErrorCode skuDel(String accessToken, SkuIdReq req) {
        return post("/product/sku/del", accessToken, req, ErrorCode.class);
    }

    /** Adds several skus; an error answer throws. */
    public SkuBatchAddResp skuBatchAdd(String accessToken, SkuBatchAddReq req) {
        return post("/product/sku/batch_add", accessToken, req, SkuBatchAddResp.class);
    }

    /** Updates one sku; an error answer throws. */
    public ErrorCode skuUpdate(String accessToken, SkuUpdateReq req) {
        return post("/product/sku/update", accessToken, req, ErrorCode.class);
    }

    /** Changes the stock of one sku; an error answer throws. */
    public ErrorCode skuUpdateStock(String accessToken, SkuUpdateStockReq req) {
        return post("/product/sku/update_stock", accessToken, req, ErrorCode.class);
    }

    /** Changes the prices of one sku; an error answer throws. */
    public ErrorCode skuUpdatePrice(String accessToken, SkuUpdatePriceReq req) {
        return post("/product/sku/update_price", accessToken, req, ErrorCode.class);
    }
}
