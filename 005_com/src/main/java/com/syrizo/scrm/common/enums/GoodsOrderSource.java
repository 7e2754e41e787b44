/*
 * Sources of goods that come from connected systems, stored as 1 to 3, with a membership check and
 * a list of all values.
 */
package com.syrizo.scrm.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * 商品来源：本系统里建的或由对接的系统同步来的商品
 */
public enum GoodsOrderSource {
    MEETING_COMMERCE(1, "直播带货"),
    WX_SHOP(2, "微信小商店"),
    NET_SCHOOL(3, "网校");

    private final Integer source;
    private final String desc;

    GoodsOrderSource(Integer source, String desc) {
        this.source = source;
        this.desc = desc;
    }

    public Integer getSource() {
        return source;
    }

    public String getDesc() {
        return desc;
    }

    /** 商品是否来自系统对接：来源为以上之一 */
    public static boolean isFromSystem(Integer source) {
        // Objects.equals accepts a null source, which matches nothing and gives false; for
        // example, 3 gives true and 4 gives false.
        for (GoodsOrderSource item : values()) {
            if (Objects.equals(item.source, source)) {
                return true;
            }
        }
        return false;
    }

    /** 所有来源值(新的可修改集合) */
    public static Collection<Integer> all() {
        // A new ArrayList on every call, in declaration order 1, 2, 3, so a caller may change it
        // without affecting any other caller.
        List<Integer> all = new ArrayList<>();
        for (GoodsOrderSource item : values()) {
            all.add(item.source);
        }
        return all;
    }
}
