/*
 * Tracks four execution states coded 0 to 3, from waiting through executing to finished or failed,
 * and resolves a stored status code to its state through getByStatus.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum OperatorResultStatus {
    WAITING(0, "待执行"),
    EXECUTING(1, "执行中"),
    FINISH(2, "完成"),
    FAIL(3, "异常退出"),
    ;
    private Integer status;
    private String desc;

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    OperatorResultStatus(Integer status, String desc){
        this.status = status;
        this.desc = desc;
    }
    /**
     * Package-private, so classes in this package can read it directly; a repeated status code
     * would make toMap throw at class load.
     */
    static final Map<Integer, OperatorResultStatus> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(OperatorResultStatus::getStatus, Function.identity()));

    public static OperatorResultStatus getByStatus(Integer status){
        return MAP.get(status);
    }

}
