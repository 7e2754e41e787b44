/*
 * Holds the filters for listing SPUs and turns the coarse query status into the concrete goods
 * statuses in realStatus. validate() must run before realStatus is read. It also rejects status 3
 * or 4 and any goods type that NetSchoolGoodsTypeEnum cannot resolve.
 */
package com.syrizo.scrm.goods.req;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.NetSchoolGoodsTypeEnum;
import com.syrizo.scrm.goods.enums.GoodsSpuStatus;
import lombok.Data;

import java.util.List;
import java.util.Set;

@Data
public class SpuListQueryParam {
    /**
     * 产品代码
     */
    private String productCodeQuery;
    /**
     * 产品名称
     */
    private String productNameQuery;
    /**
     * 价格区间
     */
    private Long minPrice;
    /**
     * 价格区间
     */
    private Long maxPrice;
    /**
     * 商品状态
     */
    private Integer status;

    private PageDto pageDto;

    private List<Integer> realStatus;

    private Set<Integer> source;

    private Long bizId;

    private Integer goodsType;

    private Long signTypeId;

    private List<Long> excludeBizIds;

    public void validate() {
        // A missing status is treated as 0, which selects every status group.
        if (status == null) {
            status = 0;
        }
        // 将查询状态映射为实际的商品状态列表
        if (status == 0) {
            // Status 0 maps to six statuses, including INIT and RECYCLE_BIN as well as the listed
            // and delisted ones.
            realStatus = Lists.newArrayList(GoodsSpuStatus.LISTING.getStatus(), GoodsSpuStatus.SELF_DELISTING.getStatus(),
                    GoodsSpuStatus.SOLD_OUT_DELISTING.getStatus(), GoodsSpuStatus.VIOLATION_DELISTING.getStatus(),
                    GoodsSpuStatus.INIT.getStatus(), GoodsSpuStatus.RECYCLE_BIN.getStatus());
        }
        if (status == 1) {
            realStatus = Lists.newArrayList(GoodsSpuStatus.LISTING.getStatus());
        }
        if (status == 2) {
            // Status 2 covers all three kinds of delisting: self, sold out and violation.
            realStatus = Lists.newArrayList(GoodsSpuStatus.SELF_DELISTING.getStatus(),
                    GoodsSpuStatus.SOLD_OUT_DELISTING.getStatus(), GoodsSpuStatus.VIOLATION_DELISTING.getStatus());
        }
        // Status 3 or 4 throws IllegalArgumentException. Other values outside 0 to 2 pass but
        // leave realStatus as it was.
        Preconditions.checkArgument(status != 3 && status != 4, "状态值不存在");
        // Goods type is checked only when it is given.
        if (goodsType != null) {
            Preconditions.checkArgument(NetSchoolGoodsTypeEnum.get(goodsType) != null, "商品类型不存在");
        }
    }

}
