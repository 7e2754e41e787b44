/*
 * Defines the company tags, each pairing a short code with a display name, client name, address,
 * bank account text and phone number. A static map from code to constant, built when the class
 * loads, lets get turn a stored code back into its tag.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum CompanyTag {

    H("H", "示例甲",
            "示例甲企业",
            "示例地址1号",
            "示例银行 0000000000000001",
            "4000-000-000"),
    W("W", "示例乙",
            "示例乙企业",
            "示例地址2号",
            "示例银行 0000000000000002",
            "4000-000-000");

    private final String value;
    private final String name;
    private final String client;
    private final String address;
    private final String bank;

    private final String phone;

    /**
     * Keyed by getValue; written only in the static block below, and afterwards only read by get.
     */
    private static final Map<String, CompanyTag> cache = new HashMap<>();

    static {
        for (CompanyTag item : CompanyTag.values()) {
            cache.put(item.getValue(), item);
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the second constructor argument, the short display name.
     */
    public String getDesc() {
        return name;
    }

    CompanyTag(String value, String name, String client, String address, String bank, String phone) {
        this.value = value;
        this.name = name;
        this.client = client;
        this.address = address;
        this.bank = bank;
        this.phone = phone;

    }

    /**
     * Returns null for any code that matches no constant, including a null code.
     */
    public static CompanyTag get(String value) {
        return cache.get(value);
    }

    public String getClient() {
        return client;
    }

    public String getAddress() {
        return address;
    }

    public String getBank() {
        return bank;
    }

    public String getPhone() {
        return phone;
    }
}
