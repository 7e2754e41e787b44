/* Stand-in for the WeChat mini-shop SDK (outside code): one order of the shop's order list. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import lombok.Data;

@Data
public class OrderItem {
    private Long orderId;
    private Integer status;
    /** yyyy-MM-dd HH:mm:ss */
    private String createTime;
    /** yyyy-MM-dd HH:mm:ss */
    private String updateTime;
    private String openId;
    private OrderDetailDto orderDetail;
    private ExtInfo extInfo;
    private AfterSaleDetail afterSaleDetail;
}
