/* Stand-in for the WeChat Work SDK (outside code): the mini-program login code exchange, against qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.miniprogram.Jscode2sessionResp;
import cn.mirevo.wework.sdk.exception.WeworkException;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MiniprogramClient extends WeworkApiSupport {

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** Exchanges the code of wx.qy.login for the corp and member who logged in. */
    public Jscode2sessionResp jscode2session(String corpId, String code) {
        CustomizedTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null : tokens.getAgentAccessToken(corpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "access_token missing, corpId=" + corpId);
        }
        Map<String, String> vars = new HashMap<>();
        vars.put("token", token);
        vars.put("code", code);
        return get("/cgi-bin/miniprogram/jscode2session?access_token={token}&js_code={code}&grant_type=authorization_code",
                vars, Jscode2sessionResp.class);
    }
}
