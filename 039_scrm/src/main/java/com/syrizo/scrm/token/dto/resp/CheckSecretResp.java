/*
 * Reports whether a secret check passed for a module, with a reason and a numeric code for why it
 * is unavailable. Lombok @Data generates the accessors.
 */
package com.syrizo.scrm.token.dto.resp;

import lombok.Data;

@Data
public class CheckSecretResp {

    private Integer module;
    private boolean available;
    private Integer notAvailableType;
    private String reason;


    public CheckSecretResp() {
    }

    /**
     * A null notAvailableType gives code 0. NOT_CONFIG, CONFIG_ERROR and USERLIST_ERROR give 1, 2
     * and 3. The no-arg constructor leaves the code null and available false.
     */
    public CheckSecretResp(boolean available, String reason, CheckSecretResp.NotAvailableType notAvailableType, Integer module) {
        this.available = available;
        this.reason = reason;
        this.module = module;
        if (notAvailableType != null) {
            switch (notAvailableType) {
                case NOT_CONFIG:
                    this.notAvailableType = 1;
                    break;
                case CONFIG_ERROR:
                    this.notAvailableType = 2;
                    break;
                case USERLIST_ERROR:
                    this.notAvailableType = 3;
                    break;
                default:
                    break;
            }
        } else {
            this.notAvailableType = 0;
        }
    }

    public enum NotAvailableType {
        /**
         * 未配
         */
        NOT_CONFIG,
        /**
         * 错误
         */
        CONFIG_ERROR,

        /**
         * 授权范围不对
         */
        USERLIST_ERROR

    }
}
