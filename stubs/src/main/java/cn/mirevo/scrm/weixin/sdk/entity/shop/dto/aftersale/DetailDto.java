/* Stand-in for the WeChat mini-shop SDK (outside code): the buyer's details of an after-sale order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale;

import java.util.List;
import lombok.Data;

@Data
public class DetailDto {
    private Long num;
    private String desc;
    /** epoch seconds, 0 when not cancelled */
    private Long cancelTime;
    private List<String> proveImgs;
    private String telNumber;
}
