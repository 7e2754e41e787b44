/*
 * Stand-in for the page-auth library's WeChat Work OAuth link wrapper (outside code). The sign-in is not rebuilt: a
 * wrapped link is the short link of the page (ShortUrlService), whose code is the given num, else a new one.
 */
package cn.mirevo.scrm.page.auth.service;

import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.marketing.entity.OauthShortUrl;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WeworkOauthService {

    @Autowired
    private ShortUrlService shortUrlService;

    @Autowired
    private IdGen idGen;

    public String wrapUrl(Long bizId, String corpId, String originUrl, String num) {
        return wrapUrl(bizId, corpId, originUrl, num, OauthShortUrlTypeEnum.MERCHANT_WRAP_URL.getValue());
    }

    /** The short link of the origin url; a code already recorded keeps its origin url. */
    public String wrapUrl(Long bizId, String corpId, String originUrl, String num, int type) {
        String code = num;
        if (StringUtils.isBlank(code)) {
            OauthShortUrl exist = shortUrlService.getByOriginUrl(originUrl);
            code = exist != null ? exist.getShortUrl() : idGen.getNum();
        }
        if (shortUrlService.getOriginUrl(code) == null) {
            shortUrlService.recordShortUrl(corpId, type, originUrl, originUrl, code);
        }
        return shortUrlService.getShortUlr(code);
    }
}
