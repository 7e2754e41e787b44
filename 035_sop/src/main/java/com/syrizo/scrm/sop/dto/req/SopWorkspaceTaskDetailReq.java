/*
 * Holds the task type and task id for a workspace task-detail request and checks both in preCheck
 * before use. preCheck rebuilds the set of all SopTaskType values on each call and throws a
 * BusinessException with PARAM_ERROR when taskType is outside that set. It then throws Guava's
 * IllegalArgumentException when taskId is null.
 */
package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.sop.SopTaskType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SopWorkspaceTaskDetailReq implements Serializable {

    private static final long serialVersionUID = 8903713782505147693L;

    //任务类型，参考 SopTaskType
    private Integer taskType;
    //任务id
    private Long taskId;

    /**
     * The type check runs first, so a request with a bad type and a null id reports only the type
     * error. A null taskType is rejected unless some SopTaskType value is itself null.
     */
    public void preCheck() {
        Set<Integer> taskTypes = Arrays.stream(SopTaskType.values())
                .map(SopTaskType::getValue).collect(Collectors.toSet());
        if (!taskTypes.contains(this.getTaskType())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "系统支持任务类型不包含当前类型");
        }
        Preconditions.checkArgument(Objects.nonNull(this.getTaskId()), "taskId 不能为空");
    }

    public Integer getTaskType() {
        return taskType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskType(final Integer taskType) {
        this.taskType = taskType;
    }

    public void setTaskId(final Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SopWorkspaceTaskDetailReq)) return false;
        final SopWorkspaceTaskDetailReq other = (SopWorkspaceTaskDetailReq) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to refuse this type.
        if (!other.canEqual((Object) this)) return false;
        final Object this$taskType = this.getTaskType();
        final Object other$taskType = other.getTaskType();
        if (this$taskType == null ? other$taskType != null : !this$taskType.equals(other$taskType)) return false;
        final Object this$taskId = this.getTaskId();
        final Object other$taskId = other.getTaskId();
        if (this$taskId == null ? other$taskId != null : !this$taskId.equals(other$taskId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SopWorkspaceTaskDetailReq;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 standing in for null, so a copy
        // with equal fields gets the same hash.
        final int PRIME = 59;
        int result = 1;
        final Object $taskType = this.getTaskType();
        result = result * PRIME + ($taskType == null ? 43 : $taskType.hashCode());
        final Object $taskId = this.getTaskId();
        result = result * PRIME + ($taskId == null ? 43 : $taskId.hashCode());
        return result;
    }

    public String toString() {
        return "SopWorkspaceTaskDetailReq(taskType=" + this.getTaskType() + ", taskId=" + this.getTaskId() + ")";
    }

}
