/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's product (spu) API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuProductIdReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuUpdateReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuAddReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuUpdateResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuAddResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuGetResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuListResp;

import org.springframework.stereotype.Component;

@Component
public class WxShopSpuAPI extends WxShopBaseAPI {

    /** A page of products, filtered by status / source. */
    public SpuListResp spuList(String accessToken, SpuListReq req) {
        return post("/product/spu/get_list", accessToken, req, SpuListResp.class);
    }

    /** One product by productId or outProductId. */
    public SpuGetResp spuGet(String accessToken, SpuGetReq req) {
        return post("/product/spu/get", accessToken, req, SpuGetResp.class);
    }

    /** Adds a product; an error answer throws. */
    public SpuAddResp spuAdd(String accessToken, SpuAddReq req) {
        return post("/product/spu/add", accessToken, req, SpuAddResp.class);
    }

    /** Updates a product; an error answer throws. */
    public SpuUpdateResp spuUpdate(String accessToken, SpuUpdateReq req) {
        return post("/product/spu/update", accessToken, req, SpuUpdateResp.class);
    }

    /** Deletes a product; an error answer throws. */
    public ErrorCode spuDel(String accessToken, SpuProductIdReq req) {
        return post("/product/spu/del", accessToken, req, ErrorCode.class);
    }

    /** Puts a product on sale; an error answer throws. */
    public ErrorCode spuListing(String accessToken, SpuProductIdReq req) {
        return post("/product/spu/listing", accessToken, req, ErrorCode.class);
    }

    /** Takes a product off sale; an error answer throws. */
    public ErrorCode spuDelisting(String accessToken, SpuProductIdReq req) {
        return post("/product/spu/delisting", accessToken, req, ErrorCode.class);
    }
}
