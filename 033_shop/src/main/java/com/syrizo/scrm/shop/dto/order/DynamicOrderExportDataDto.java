/*
 * Each inner list is one export row, holding cell values in column order.
 */
package com.syrizo.scrm.shop.dto.order;

import java.util.List;
import lombok.Data;

/**
 * 订单导出数据：每单一行，及单个订单的最大商品数（决定表头列数）
 */
@Data
public class DynamicOrderExportDataDto {
    private List<List<Object>> data;
    private Integer maxProductCount;
}
