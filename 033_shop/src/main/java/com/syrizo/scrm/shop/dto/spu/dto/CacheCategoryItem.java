/*
 * One cached category with its own id, the related fCatId, a display name and its level.
 */
package com.syrizo.scrm.shop.dto.spu.dto;

import lombok.Data;

/**
 * redis中缓存的小商店类目; level 从根类目的1开始
 */
@Data
public class CacheCategoryItem {
    private Long catId;

    private Long fCatId;

    private String name;

    private Integer level;
}
