/*
 * Review states with integer codes, 0 pending, 1 passed and 2 rejected, looked up by code through
 * a map filled once when the enum loads.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum  ReviewEnum  implements EnumService {
    REVIEW_WAIT(0, "待审核"),

    REVIEW_PASS(1, "已通过"),

    REVIEW_REJECT(2, "已驳回");
    private int value;
    private String name;

	public int getValue() {
		return value;
	}

	/**
	 * Returns null, so the label text is available only from getName.
	 */
	@Override
	public String getDesc() {
		return null;
	}

	public String getName() {
		return name;
	}

	ReviewEnum(int value,String name) {
        this.value = value;
        this.name = name;
    }


    /**
     * Returns null for a null or unknown code, for example 3.
     */
    public static ReviewEnum get(Integer value) {
        return cache.get(value);
    }

    private static final Map<Integer, ReviewEnum> cache = new HashMap();


    static {
        for (ReviewEnum item : ReviewEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    
}
