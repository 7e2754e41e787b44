/*
 * Maps the stored audit states 0, 1 and 2 to constants with a display name. A static map, filled
 * once when the enum class loads, gives the reverse lookup from the stored integer.
 */
package com.syrizo.scrm.sms.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum AuditStatusEnum implements EnumService {
	/**
	 * 待审核
	 */
	WAIT(0, "待审核"),
	/**
	 * 审核通过
	 */
	PASS(1, "审核通过"),
	/**
	 * 审核不通过
	 */
	REJECT(2, "审核不通过");

	private int value;

	private String name;

	private static final Map<Integer, AuditStatusEnum> cache;

	static {
		cache = new HashMap<>();
		for (AuditStatusEnum item : AuditStatusEnum.values()) {
			cache.put(item.getValue(), item);
		}
	}

	AuditStatusEnum(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getDesc() {
		return name;
	}

    /**
     * Returns null for any value other than 0, 1 or 2, including null.
     */
    public static AuditStatusEnum get(Integer value) {
        return cache.get(value);
    }
}
