package com.syrizo.scrm.common.enums;

/** The development status of a corp's customized (third-party developed) app; only DONE may be synced. */
public enum CustomizedAppDevStatus {
    /**
     * The values equal the ordinals now, but inserting a constant mid-list would break that, so
     * compare getValue().
     */
    INIT(0), DEVELOPING(1), DONE(2);

    private final int value;

    CustomizedAppDevStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
