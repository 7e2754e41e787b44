/* Stand-in for the WeChat mini-shop SDK (outside code): a coupon's stock. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class StockInfo {
    private Integer receiveNum;
    private Integer usedNum;
}
