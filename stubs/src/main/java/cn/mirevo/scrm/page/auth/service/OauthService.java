/*
 * Stand-in for the page-auth library's OAuth link wrapper of the older API (outside code): the same short link as
 * WeworkOauthService gives for the url with no num (the code already recorded for the url, else a new one).
 */
package cn.mirevo.scrm.page.auth.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OauthService {

    @Autowired
    private WeworkOauthService weworkOauthService;

    public String wrapUrl(Long bizId, String originUrl) {
        return weworkOauthService.wrapUrl(bizId, null, originUrl, null);
    }
}
