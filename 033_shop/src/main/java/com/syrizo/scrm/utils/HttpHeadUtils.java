package com.syrizo.scrm.utils;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks a remote image by its HTTP headers (HEAD request) before it is handed to WeChat.
 */
public final class HttpHeadUtils {

    /**
     * Hosts are compared in lowercase, so entries here must be lowercase too.
     */
    private static final String[] WX_HOSTS = {"mmbiz.qpic.cn", "mmecimage.cn", "wx.qlogo.cn", "thirdwx.qlogo.cn", "mmbiz.qlogo.cn"};
    private static final String[] IMG_TYPES = {"image/png", "image/jpg", "image/jpeg", "image/gif", "image/bmp"};

    private HttpHeadUtils() {
    }

    /** True when the url is already hosted by WeChat (its image hosts), so it needs no upload or check. */
    public static boolean isWxResource(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            String host = new URL(url.trim()).getHost().toLowerCase(Locale.ROOT);
            for (String wxHost : WX_HOSTS) {
                // Subdomains match through the leading dot: a.mmbiz.qpic.cn matches, but
                // xmmbiz.qpic.cn does not.
                if (host.equals(wxHost) || host.endsWith("." + wxHost)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Malformed urls count as not hosted by WeChat.
            return false;
        }
        return false;
    }

    /**
     * Throws with formatMsg when the url does not answer a HEAD request with an image content type,
     * and with sizeMsg when its Content-Length is over maxMb megabytes.
     */
    public static void checkImgAndSize(String url, String formatMsg, int maxMb, String sizeMsg) {
        String contentType;
        long length;
        try {
            // A null or malformed url fails here and is reported with formatMsg.
            HttpURLConnection conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            conn.setRequestMethod("HEAD");
            // Connect and read are each capped at 5 seconds, so one check can take about 10
            // seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                // Any status outside 200 to 299 fails with formatMsg.
                if (conn.getResponseCode() / 100 != 2) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, formatMsg);
                }
                contentType = conn.getContentType();
                length = conn.getContentLengthLong();
            } finally {
                conn.disconnect();
            }
        } catch (BusinessException e) {
            // Rethrown unchanged so the generic handler below does not replace it.
            throw e;
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, formatMsg);
        }
        boolean isImg = false;
        if (contentType != null) {
            // Parameters are dropped and case is ignored. For example, "image/JPEG; charset=x"
            // becomes "image/jpeg".
            String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            for (String imgType : IMG_TYPES) {
                isImg |= imgType.equals(type);
            }
        }
        if (!isImg) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, formatMsg);
        }
        // The long cast prevents overflow for large limits: 2048 MB is 2147483648 bytes, past int
        // range. A missing Content-Length gives -1 and always passes.
        if (length > (long) maxMb * 1024 * 1024) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, sizeMsg);
        }
    }
}
