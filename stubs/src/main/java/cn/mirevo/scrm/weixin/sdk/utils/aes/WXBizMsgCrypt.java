/* Stand-in for the WeChat official-account SDK (outside code): its message crypto is the same as WeChat Work's. */
package cn.mirevo.scrm.weixin.sdk.utils.aes;

import cn.mirevo.wework.sdk.crypt.AesException;

public class WXBizMsgCrypt extends cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt {

    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) throws AesException {
        super(token, encodingAesKey, appId);
    }
}
