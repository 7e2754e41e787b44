/*
 * Lombok request object holding only a corp ID string.
 */
package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

@Data
public class AppBindListReqDto {

    private String corpId;

}
