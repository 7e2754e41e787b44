/*
 * Lists the runtime states of a task, codes 0 to 5, and turns a stored status into its display
 * text. The lookup map is built from the constants once and wrapped in an ImmutableMap, so it
 * cannot be changed afterwards. getDescByStatus reads from it.
 */
package com.syrizo.scrm.common.enums.sop;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * 任务运行时状态 Enum
 **/
@Getter
public enum TaskRunStatusEnum {
    /**
     * 待 发 送
     */
    WAIT_EXECUTE(0, "待发送"),

    /**
     * 已 运 行
     */
    EXECUTED(1, "已发送"),

    /**
     * 完 成
     */
    SUCCESS(2, "发送成功"),

    /**
     * 失 败
     */
    FAIL(3, "发送失败"),

    /**
     * 已 创 建
     */
    CREATED(4, "已创建"),

    /**
     * 超时未执行
     */
    UNEXECUTE(5, "超时未执行");


    private final String desc;

    private final int status;

    TaskRunStatusEnum(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * toMap rejects duplicate keys, so each constant needs its own status or class initialization
     * fails.
     */
    private static final Map<Integer, TaskRunStatusEnum> MAP = ImmutableMap.copyOf(
            Arrays.stream(TaskRunStatusEnum.values()).collect(Collectors.toMap(TaskRunStatusEnum::getStatus, Function.identity()))
    );

    /**
     * Returns null both for a null status and for an unknown code such as 6. Otherwise it returns
     * the desc; for example, 2 gives 发送成功.
     */
    public static String getDescByStatus(Integer status){
        if (Objects.isNull(status)){
            return null;
        }

        TaskRunStatusEnum taskRunStatusEnum = MAP.get(status);

        if (Objects.isNull(taskRunStatusEnum)){
            return null;
        }

        return taskRunStatusEnum.getDesc();
    }
}
