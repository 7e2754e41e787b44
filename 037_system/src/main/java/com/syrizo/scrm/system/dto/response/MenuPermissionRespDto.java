/*
 * Lombok @Data response wrapping a single list of permission code strings.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class MenuPermissionRespDto {

    private List<String> permissionCodes;
}
