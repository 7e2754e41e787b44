/*
 * This is a Set, so a menu code shared by several packages appears once.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.Set;

import lombok.Data;

/**
 * 套餐包含的菜单
 */
@Data
public class PackageMenuRespDto {

    private Set<String> menuCodes;
}
