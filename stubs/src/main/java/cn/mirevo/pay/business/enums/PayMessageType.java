/* Stand-in for the pay service's enums (outside code): the kind of a pay message, an order paid or a refund. */
package cn.mirevo.pay.business.enums;

import java.util.Objects;

public enum PayMessageType {
    ORDER(1),
    REFUND(2);

    private final Integer value;

    PayMessageType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /** The type with that value, or null. */
    public static PayMessageType getType(Integer value) {
        for (PayMessageType item : values()) {
            if (Objects.equals(item.value, value)) {
                return item;
            }
        }
        return null;
    }
}
