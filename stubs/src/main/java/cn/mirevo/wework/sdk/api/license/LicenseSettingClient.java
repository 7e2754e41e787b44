/* Stand-in for the WeChat Work SDK (outside code): the licence-setting client (whether a corp activates accounts by itself), calling WeChat's license API as the configured service provider. */
package cn.mirevo.wework.sdk.api.license;

import cn.mirevo.wework.sdk.entity.license.setting.GetAutoActiveStatusResp;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class LicenseSettingClient extends LicenseApiSupport {

    public GetAutoActiveStatusResp getAutoActiveStatus(String corpId) {
        return postForProvider("/cgi-bin/license/get_auto_active_status", null, Collections.singletonMap("corpid", corpId),
                GetAutoActiveStatusResp.class);
    }
}
