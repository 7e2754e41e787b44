/*
 * Turns the coarse list-filter status (0–4) into realStatus, the exact WxShopSpuStatus codes a
 * query should match. validate() must run before realStatus is read, because only it fills that
 * field. A null status defaults to 0, meaning all six codes. Statuses 1–4 each narrow the list,
 * and 2 groups the three delisting codes.
 */
package com.syrizo.scrm.shop.dto.spu.req;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.shop.enums.WxShopSpuStatus;

import java.util.List;

import lombok.Data;

/**
 * 查询spu列表请求参数
 */
@Data
public class SpuListQueryParam {
    /**商家自己定义的商品id*/
    private String productCodeQuery;
    /**商品名称*/
    private String productNameQuery;
    /**商品类目*/
    private List<Integer> catIds;
    /**最低价格*/
    private Long minPrice;
    /**最高价格*/
    private Long maxPrice;
    /**状态:0：全部 1：上架；2：自主下架、售罄下架、违规下架；3：初始 4:回收站*/
    private Integer status;

    private PageDto pageDto;

    private List<Integer> realStatus;

    private String appId;

    public void validate(){
        // A missing status is treated as "all" instead of failing the range check.
        if(status == null){
            status = 0;
        }
        // This runs before the range check, but 0 is always in range. An out-of-range value such
        // as 5 or -1 throws at the check and leaves realStatus unchanged.
        if(status==0){
            realStatus = Lists.newArrayList(WxShopSpuStatus.LISTING.getStatus(), WxShopSpuStatus.SELF_DELISTING.getStatus(),
                    WxShopSpuStatus.SOLD_OUT_DELISTING.getStatus(), WxShopSpuStatus.VIOLATION_DELISTING.getStatus(),
                    WxShopSpuStatus.INIT.getStatus(), WxShopSpuStatus.RECYCLE_BIN.getStatus());
        }

        Preconditions.checkArgument(status>=0 && status <=4, "status取值范围为[0,4]");

        // Each branch replaces realStatus outright. For example, status 2 yields the self,
        // sold-out and violation delisting codes.
        if(status==1){
            realStatus = Lists.newArrayList(WxShopSpuStatus.LISTING.getStatus());
        }
        if(status==2){
            realStatus = Lists.newArrayList(WxShopSpuStatus.SELF_DELISTING.getStatus(),
                    WxShopSpuStatus.SOLD_OUT_DELISTING.getStatus(),
                    WxShopSpuStatus.VIOLATION_DELISTING.getStatus());
        }
        if(status==3){
            realStatus = Lists.newArrayList(WxShopSpuStatus.INIT.getStatus());
        }
        if(status==4){
            realStatus = Lists.newArrayList(WxShopSpuStatus.RECYCLE_BIN.getStatus());
        }

    }
}
