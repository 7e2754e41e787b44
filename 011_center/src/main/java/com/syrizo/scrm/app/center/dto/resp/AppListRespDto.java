/*
 * Groups an app type's ID and description with its AppInfoRespDto list.
 */
package com.syrizo.scrm.app.center.dto.resp;

import java.util.List;

import lombok.Data;

@Data
public class AppListRespDto {

    private String typeId;

    private String typeDesc;

    private List<AppInfoRespDto> applist;
}
