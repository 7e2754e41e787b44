/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the MediaResult data object. */
package cn.mirevo.scrm.weixin.sdk.entity.media;

import lombok.Data;

@Data
public class MediaResult {
    private String mediaId;
}
