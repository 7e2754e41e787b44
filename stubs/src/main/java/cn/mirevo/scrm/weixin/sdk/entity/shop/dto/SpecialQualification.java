/* Stand-in for the WeChat mini-shop SDK (outside code): media ids of qualification pictures. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import java.util.List;
import lombok.Data;

@Data
public class SpecialQualification {
    private List<String> picFileList;
}
