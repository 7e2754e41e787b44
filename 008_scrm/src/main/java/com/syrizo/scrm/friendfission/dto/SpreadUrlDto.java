/*
 * Holds two URLs, the staff live QR code and the activity landing page.
 */
package com.syrizo.scrm.friendfission.dto;

import lombok.Data;

@Data
public class SpreadUrlDto {

    /**
     * 员工活码
     */
    private String qrcodeUrl;

    /**
     * 活动落地页
     */
    private String planPageUrl;

}
