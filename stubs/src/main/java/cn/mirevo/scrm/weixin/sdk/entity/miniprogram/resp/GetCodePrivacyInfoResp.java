/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the GetCodePrivacyInfoResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp;

import java.util.List;

import lombok.Data;

@Data
public class GetCodePrivacyInfoResp {
    private List<String> withoutAuthList;
    private List<String> withoutConfList;
}
