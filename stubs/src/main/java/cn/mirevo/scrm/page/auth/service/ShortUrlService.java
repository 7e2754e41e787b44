/*
 * Stand-in for the page-auth library's short-link service (outside code): keeps each short code and its origin url in
 * the program's oauth_short_url table (which the program also reads directly) and builds the short link from the
 * manager domain and oauth.shortUrl ({0} is the code).
 */
package cn.mirevo.scrm.page.auth.service;

import com.syrizo.scrm.dal.marketing.entity.OauthShortUrl;
import com.syrizo.scrm.dal.marketing.mapper.OauthShortUrlMapper;
import java.text.MessageFormat;
import java.util.Date;
import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ShortUrlService {

    @Resource
    private OauthShortUrlMapper oauthShortUrlMapper;

    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${oauth.shortUrl}")
    private String shortUrlFormat;

    /** The latest short code recorded for that origin url, or null. */
    public OauthShortUrl getByOriginUrl(String originUrl) {
        return oauthShortUrlMapper.queryShortUrlByOriginUrl(originUrl);
    }

    /** The origin url of a short code, or null. */
    public String getOriginUrl(String shortUrlNum) {
        OauthShortUrl record = oauthShortUrlMapper.getByShortUrl(shortUrlNum);
        return record == null ? null : record.getOriginUrl();
    }

    /** The short link of a short code. */
    public String getShortUlr(String shortUrlNum) {
        return MessageFormat.format(shortUrlFormat, shortUrlNum);
    }

    /** Records the short code for the origin url; appId and type only label the link and are not kept. */
    public void recordShortUrl(String appId, int type, String originUrl, String url, String shortUrlNum) {
        OauthShortUrl record = new OauthShortUrl();
        record.setShortUrl(shortUrlNum);
        record.setOriginUrl(originUrl);
        record.setCreateTime(new Date());
        oauthShortUrlMapper.insertSelective(record);
    }
}
