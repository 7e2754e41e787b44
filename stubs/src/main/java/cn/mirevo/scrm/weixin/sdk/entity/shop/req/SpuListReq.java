/* Stand-in for the WeChat mini-shop SDK (outside code): request of a page of products. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class SpuListReq {
    private Integer status;
    private Integer source;
    private Integer needEditSpu;
    private Integer page;
    private Integer pageSize;
}
