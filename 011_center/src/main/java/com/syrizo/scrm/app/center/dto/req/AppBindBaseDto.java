/*
 * Carries one app's bind settings: app ID, open flag and JSON config.
 */
package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

@Data
public class AppBindBaseDto {

    private String appId;

    private Integer isOpen;

    private String configJson;
}
