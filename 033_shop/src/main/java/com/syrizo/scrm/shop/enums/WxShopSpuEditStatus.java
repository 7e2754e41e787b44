/*
 * Lists product edit and audit states as codes 0–4 with Chinese labels; it offers no
 * code-to-constant lookup, only the two getters.
 */
package com.syrizo.scrm.shop.enums;

public enum WxShopSpuEditStatus {

    INIT(0,"初始值"),

    EDIT(1,"编辑中"),

    AUDITING(2,"审核中"),

    AUDIT_FAIL(3,"审核失败"),

    AUDIT_SUCCESS(4,"审核成功");



    private Integer status;

    private String desc;

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    WxShopSpuEditStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }
}
