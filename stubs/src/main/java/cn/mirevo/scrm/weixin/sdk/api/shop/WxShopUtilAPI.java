/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's category API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import java.util.Map;
import java.util.HashMap;
import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.UploadImgResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CategoryResp;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public class WxShopUtilAPI extends WxShopBaseAPI {

    /** The child categories of one category (0: the roots). */
    public CategoryResp getCategory(String accessToken, Long fCatId) {
        return post("/product/category/get", accessToken, Collections.singletonMap("f_cat_id", fCatId), CategoryResp.class);
    }

    /**
     * Uploads an image to the shop: uploadType 1 takes imgUrl, respType 1 asks for a pay media id; imgData
     * (uploadType 0) is not sent by this stand-in. Any failure throws WeixinException.
     */
    public UploadImgResp uploadImg(String accessToken, int uploadType, int respType, String imgUrl, byte[] imgData) {
        Map<String, Object> req = new HashMap<>();
        req.put("upload_type", uploadType);
        req.put("resp_type", respType);
        req.put("img_url", imgUrl);
        try {
            return post("/product/img/upload", accessToken, req, UploadImgResp.class);
        } catch (RuntimeException e) {
            throw new WeixinException("-1", "upload img failed: " + e.getMessage());
        }
    }
}
