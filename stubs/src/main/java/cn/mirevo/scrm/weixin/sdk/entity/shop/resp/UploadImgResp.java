/* Stand-in for the WeChat mini-shop SDK (outside code): answer of an image upload. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.PicFile;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class UploadImgResp extends ErrorCode {
    private PicFile picFile;
}
