/*
 * Account types of enterprise WeChat interface licenses, 1 base and 2 interworking. It implements
 * EnumService, so EnumDto can present them.
 */
package com.syrizo.scrm.common.enums;

/**
 * 企业微信接口许可的账号类型
 */
public enum LicenseTypeEnum implements EnumService {
    BASE_ACCOUNT(1, "基础账号"),
    INTERWORKING_ACCOUNT(2, "互通账号");

    private final int value;
    private final String desc;

    LicenseTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
