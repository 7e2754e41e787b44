/*
 * Response DTO for one secret-module check: the module number, whether it is usable, a numeric
 * not-available subtype and a reason, with Lombok generating accessors. The four-argument
 * constructor turns the nested enum into the stored integer.
 */
package com.syrizo.scrm.setting.dto.resp;

import lombok.Data;

import java.util.Objects;

@Data
public class CheckSecretResp {
    /**
     * 2.自建应用secret
     * 3.通讯录secret
     * 4.客户联系secret
     * 6.会话存档secret
     * 8.代开发自建应用
     */
    private Integer module;
    /**
     * 是否可用
     */
    private boolean available;

    /**
     * 不可用的细化类型
     * @see NotAvailableType
     */
    private Integer notAvailableType;

    /**
     * 不可用的原因
     */
    private String reason;

    public CheckSecretResp() {
    }

    /**
     * @param notAvailableType 不可用的细化类型
     * @see NotAvailableType
     */
    public CheckSecretResp(boolean available, String reason, NotAvailableType notAvailableType, Integer module) {
        this.available = available;
        this.reason = reason;
        this.module = module;
        // A null type is stored as 0, which is what callers get for an available module. The three
        // enum values become 1, 2 and 3 in declaration order. Changing these numbers changes what
        // clients receive.
        if (Objects.nonNull(notAvailableType)) {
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
            }
        } else {
            this.notAvailableType = 0;
        }
    }

    /**
     * 不可用的细化类型
     */
    public enum NotAvailableType {
        /**
         * 没配置
         */
        NOT_CONFIG,
        /**
         * 配置有问题
         */
        CONFIG_ERROR,
        /**
         * userlist有问题
         */
        USERLIST_ERROR
        ;
    }
}
