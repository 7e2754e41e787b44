/* Stand-in for the WeChat Work SDK (outside code): the interface-licence account client (activated accounts and active codes of an authorized corp), calling WeChat's license API as the service provider. */
package cn.mirevo.wework.sdk.api.license;

import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByCodeReq;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByCodeResp;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByUserReq;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByUserResp;
import cn.mirevo.wework.sdk.entity.license.account.ListActivatedAccountReq;
import cn.mirevo.wework.sdk.entity.license.account.ListActivatedAccountResp;
import org.springframework.stereotype.Component;

@Component
public class LicenseAccountClient extends LicenseApiSupport {

    /** One page of the corp's activated accounts. */
    public ListActivatedAccountResp listActivatedAccount(String providerCorpId, ListActivatedAccountReq req) {
        return postForProvider("/cgi-bin/license/list_actived_account", providerCorpId, req, ListActivatedAccountResp.class);
    }

    public GetActiveInfoByUserResp getActiveInfoByUser(String providerCorpId, GetActiveInfoByUserReq req) {
        return postForProvider("/cgi-bin/license/get_active_info_by_user", providerCorpId, req, GetActiveInfoByUserResp.class);
    }

    public GetActiveInfoByCodeResp getActiveInfoByCode(String providerCorpId, GetActiveInfoByCodeReq req) {
        return postForProvider("/cgi-bin/license/get_active_info_by_code", providerCorpId, req, GetActiveInfoByCodeResp.class);
    }
}
