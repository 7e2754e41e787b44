/* Stand-in for the WeChat mini-shop SDK (outside code): shop name information. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import java.util.List;
import lombok.Data;

@Data
public class NameInfo {
    private String nickname;
    private String abbr;
    private String introduction;
    private List<String> namingOtherStuff;
}
