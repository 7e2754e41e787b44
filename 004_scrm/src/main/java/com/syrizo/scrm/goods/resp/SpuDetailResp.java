/*
 * A detail response that carries every SpuCreateReq field plus the SPU status, product id, sales
 * count and exam names.
 */
package com.syrizo.scrm.goods.resp;

import com.syrizo.scrm.goods.req.SpuCreateReq;
import lombok.Data;

@Data
public class SpuDetailResp extends SpuCreateReq {

    /**
     * spu状态
     */
    private Integer spuStatus;

    private String productId;

    /**
     * 销量
     */
    private Long saleCount;

    /**
     * 考试类型
     */
    private String examTypeName;

    /**
     * 具体考试名称
     */
    private String specificExamName;
}
