/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the CerticateItem data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category;

import lombok.Data;

@Data
public class CerticateItem {
    private String key;
    private String value;
}
