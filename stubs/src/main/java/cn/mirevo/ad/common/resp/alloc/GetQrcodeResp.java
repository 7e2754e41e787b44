/* Stand-in for the ad service's allocated QR code (outside code): the WeChat Work member it belongs to and the state its adds carry. */
package cn.mirevo.ad.common.resp.alloc;

import lombok.Data;

@Data
public class GetQrcodeResp {
    /** The WeChat Work member's num. */
    private String weworkUserId;
    private String weworkUserName;
    /** The contact-way state that friends added through this code carry. */
    private String state;
    private String cardUrl;
}
