package com.syrizo.scrm.utils;

import com.syrizo.scrm.dal.wework.entity.WeworkContact;

/** Whether a customer's add event brings a new customer to the corp. */
public final class CheckContactUtil {

    private CheckContactUtil() {
    }

    /**
     * A customer is new when the corp holds no row of it before the event, or only a deleted one.
     *
     * @param existContact the customer's row read before the event is saved
     * @param timestamp    the event's time, in seconds
     */
    public static boolean isNewCustomer(WeworkContact existContact, Long timestamp) {
        // A null isDeleted counts as not deleted, so such a row makes the customer not new.
        return existContact == null || Integer.valueOf(1).equals(existContact.getIsDeleted());
    }
}
