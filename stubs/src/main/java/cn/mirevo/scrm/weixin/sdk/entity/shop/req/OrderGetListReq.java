/* Stand-in for the WeChat mini-shop SDK (outside code): request of a page of orders. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class OrderGetListReq {
    private Integer status;
    /** yyyy-MM-dd HH:mm:ss */
    private String startCreateTime;
    private String endCreateTime;
    private String startUpdateTime;
    private String endUpdateTime;
    private Integer page;
    private Integer pageSize;
}
