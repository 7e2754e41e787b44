/* Stand-in for the WeChat mini-shop SDK (outside code): basic information of a shop. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.NameInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ReturnInfo;
import lombok.Data;

@Data
public class SubmitBasicInfoReq {
    private String appId;
    private NameInfo nameInfo;
    private ReturnInfo returnInfo;
}
