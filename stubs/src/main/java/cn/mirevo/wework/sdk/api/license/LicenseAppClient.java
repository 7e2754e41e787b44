/* Stand-in for the WeChat Work SDK (outside code): the app-licence client (an authorized corp's licence of a suite), calling WeChat's license API as the service provider. */
package cn.mirevo.wework.sdk.api.license;

import cn.mirevo.wework.sdk.entity.license.app.GetAppLicenseInfoReq;
import cn.mirevo.wework.sdk.entity.license.app.GetAppLicenseInfoResp;
import org.springframework.stereotype.Component;

@Component
public class LicenseAppClient extends LicenseApiSupport {

    public GetAppLicenseInfoResp getAppLicenseInfo(String providerCorpId, GetAppLicenseInfoReq req) {
        return postForProvider("/cgi-bin/license/get_app_license_info", providerCorpId, req, GetAppLicenseInfoResp.class);
    }
}
