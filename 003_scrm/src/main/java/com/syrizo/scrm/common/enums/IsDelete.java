/*
 * Gives the del_status values for not deleted (0) and deleted (1); no lookup from a value back to
 * its constant exists.
 */
package com.syrizo.scrm.common.enums;

/**
 * Description: del_status 常用枚举管理
 **/
public enum  IsDelete {
    NOT_DELETED(0),
    DELETED(1)
    ;

    private final int delStatus;

    public int getDelStatus() {
        return delStatus;
    }

    IsDelete(int delStatus) {
        this.delStatus = delStatus;
    }
}
