/*
 * Describes one task inside a template entry. validateParams checks taskType against
 * SopTemplateTaskTypeEnum and sends control to a validator for that type. Each validator checks
 * taskTime and the type's payload object and sets remindTime and expectCompleteTime to fixed
 * rules. Afterwards the matching payload is serialized with JacksonUtil into jsonContent.
 * jsonContent, and the time fields the validators rewrite, hold meaningful values only after
 * validateParams has run. A type without a branch ends with an empty jsonContent.
 */
package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.enums.SopTemplateTaskTypeEnum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class TemplateTimesTaskDto {

    public void validateParams(){
        Preconditions.checkArgument(Objects.nonNull(taskType),"任务类型不能为空");
        // get yields null for a value outside the enum, and the next check turns that into an
        // IllegalArgumentException.
        SopTemplateTaskTypeEnum sopTemplateTaskTypeEnum=SopTemplateTaskTypeEnum.get(taskType);
        Preconditions.checkArgument(Objects.nonNull(sopTemplateTaskTypeEnum),"任务类型值不合法");
        // Resetting jsonContent before the switch means that when no payload gets serialized, the
        // result is "" and not a value left from an earlier call or set by a caller.
        this.jsonContent="";

        switch (sopTemplateTaskTypeEnum) {
            case WEWORK_GROUP_SEND:
                validateWeworkGroupSendParams();
                // No null check is needed here: validateWeworkGroupSendParams has already rejected
                // a null groupSendDto. Its fkType default is set before this line, so it appears
                // in the JSON.
                this.jsonContent= JacksonUtil.obj2Str(groupSendDto);
                break;
            case  MANUAL_CALL:
                validateManualCallParams();
                if(Objects.nonNull(manualCallDto)){
                    jsonContent= JacksonUtil.obj2Str(manualCallDto);
                }
                break;
            case  SMS:
                validateSmsParams();
                if(Objects.nonNull(smsDto)){
                    jsonContent= JacksonUtil.obj2Str(smsDto);
                }
                break;
            case  BATCH_ADD_FRIEND:
                validateBatchAddFriendParams();
                if(Objects.nonNull(batchAddFriendDto)){
                    //标签对象不保存
                    batchAddFriendDto.setTagList(null);
                    jsonContent= JacksonUtil.obj2Str(batchAddFriendDto);
                    // Blank ids are filtered after jsonContent is written, so the filtered list
                    // changes only the object. For example, ids ["a"," "] become ["a"]. If every
                    // id is blank, such as [" "], the list is left as it was.
                    if(CollectionUtils.isNotEmpty(batchAddFriendDto.getTagIds())){
                        List<String> tagIds=batchAddFriendDto.getTagIds().stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
                        if(CollectionUtils.isNotEmpty(tagIds)){
                            batchAddFriendDto.setTagIds(tagIds);
                        }
                    }
                }
                break;
            // Any other enum value skips validation and keeps jsonContent as "".
            default:
        }
    }

    /**
     * A group send needs a payload, which validates itself, and a non-blank taskTime. Reminder and
     * expected-completion times do not apply, so both are cleared to "". A null fkType defaults to
     * 0.
     */
    private void validateWeworkGroupSendParams(){
        Preconditions.checkArgument(Objects.nonNull(groupSendDto),"企微群发参数不能为空");
        groupSendDto.validateParams();

        Preconditions.checkArgument(StringUtils.isNotBlank(taskTime),"发送时间不能为空");
        remindTime="";
        expectCompleteTime="";

        if(Objects.isNull(groupSendDto.getFkType())){
            groupSendDto.setFkType(NumberUtils.INTEGER_ZERO);
        }

    }

    /**
     * A manual call needs a payload and a taskTime. The reminder fires at taskTime, so remindTime
     * copies it. A caller-supplied expectCompleteTime is kept, and null becomes "".
     */
    private void validateManualCallParams(){
        Preconditions.checkArgument(Objects.nonNull(manualCallDto),"人工外呼任务参数不能为空");
        manualCallDto.validateParams();

        Preconditions.checkArgument(StringUtils.isNotBlank(taskTime),"任务时间不能为空");
        this.remindTime=taskTime;

        if(expectCompleteTime==null){
            expectCompleteTime="";
        }

    }

    /**
     * Unlike the other validators, this checks taskTime before the payload, so a task missing both
     * reports the time error. Both derived times are then cleared to "".
     */
    private void validateSmsParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskTime),"发送时间不能为空");
        Preconditions.checkArgument(Objects.nonNull(smsDto),"短信任务参数不能为空");
        smsDto.validateParams();

        this.remindTime="";
        this.expectCompleteTime="";
    }

    /**
     * No payload is required here. With a null batchAddFriendDto, validation still passes and
     * jsonContent stays "". remindTime copies taskTime, and expectCompleteTime is cleared.
     */
    private void validateBatchAddFriendParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskTime),"任务时间不能为空");
        this.remindTime=taskTime;
        this.expectCompleteTime="";

    }

    private String id;
    private Integer taskType;
    private String taskTime;
    /**
     * Caller input is overwritten by each validator except expectCompleteTime for manual calls, so
     * values set before validateParams may not survive.
     */
    private String remindTime;
    private String expectCompleteTime;

    /**
     * Only the payload that matches taskType is validated and serialized. The other payload fields
     * are ignored even when set.
     */
    private GroupSendDto groupSendDto;
    private ManualCallDto manualCallDto;
    private SmsDto smsDto;
    private BatchAddFriendDto batchAddFriendDto;

    /**
     * Written by validateParams from the matching payload. Any value set before that call is
     * replaced.
     */
    private String jsonContent;

    public String getId() {
        return this.id;
    }

    public Integer getTaskType() {
        return this.taskType;
    }

    public String getTaskTime() {
        return this.taskTime;
    }

    public String getRemindTime() {
        return this.remindTime;
    }

    public String getExpectCompleteTime() {
        return this.expectCompleteTime;
    }

    public GroupSendDto getGroupSendDto() {
        return this.groupSendDto;
    }

    public ManualCallDto getManualCallDto() {
        return this.manualCallDto;
    }

    public SmsDto getSmsDto() {
        return this.smsDto;
    }

    public BatchAddFriendDto getBatchAddFriendDto() {
        return this.batchAddFriendDto;
    }

    public String getJsonContent() {
        return this.jsonContent;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setTaskType(final Integer taskType) {
        this.taskType = taskType;
    }

    public void setTaskTime(final String taskTime) {
        this.taskTime = taskTime;
    }

    public void setRemindTime(final String remindTime) {
        this.remindTime = remindTime;
    }

    public void setExpectCompleteTime(final String expectCompleteTime) {
        this.expectCompleteTime = expectCompleteTime;
    }

    public void setGroupSendDto(final GroupSendDto groupSendDto) {
        this.groupSendDto = groupSendDto;
    }

    public void setManualCallDto(final ManualCallDto manualCallDto) {
        this.manualCallDto = manualCallDto;
    }

    public void setSmsDto(final SmsDto smsDto) {
        this.smsDto = smsDto;
    }

    public void setBatchAddFriendDto(final BatchAddFriendDto batchAddFriendDto) {
        this.batchAddFriendDto = batchAddFriendDto;
    }

    public void setJsonContent(final String jsonContent) {
        this.jsonContent = jsonContent;
    }

    /**
     * Equality also covers the derived remindTime, expectCompleteTime and jsonContent. Whether two
     * tasks compare equal can therefore change once validateParams has run on one of them.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TemplateTimesTaskDto)) return false;
        final TemplateTimesTaskDto other = (TemplateTimesTaskDto) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$taskType = this.getTaskType();
        final Object other$taskType = other.getTaskType();
        if (this$taskType == null ? other$taskType != null : !this$taskType.equals(other$taskType)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$taskTime = this.getTaskTime();
        final Object other$taskTime = other.getTaskTime();
        if (this$taskTime == null ? other$taskTime != null : !this$taskTime.equals(other$taskTime)) return false;
        final Object this$remindTime = this.getRemindTime();
        final Object other$remindTime = other.getRemindTime();
        if (this$remindTime == null ? other$remindTime != null : !this$remindTime.equals(other$remindTime))
            return false;
        final Object this$expectCompleteTime = this.getExpectCompleteTime();
        final Object other$expectCompleteTime = other.getExpectCompleteTime();
        if (this$expectCompleteTime == null ? other$expectCompleteTime != null : !this$expectCompleteTime.equals(other$expectCompleteTime))
            return false;
        final Object this$groupSendDto = this.getGroupSendDto();
        final Object other$groupSendDto = other.getGroupSendDto();
        if (this$groupSendDto == null ? other$groupSendDto != null : !this$groupSendDto.equals(other$groupSendDto))
            return false;
        final Object this$manualCallDto = this.getManualCallDto();
        final Object other$manualCallDto = other.getManualCallDto();
        if (this$manualCallDto == null ? other$manualCallDto != null : !this$manualCallDto.equals(other$manualCallDto))
            return false;
        final Object this$smsDto = this.getSmsDto();
        final Object other$smsDto = other.getSmsDto();
        if (this$smsDto == null ? other$smsDto != null : !this$smsDto.equals(other$smsDto)) return false;
        final Object this$batchAddFriendDto = this.getBatchAddFriendDto();
        final Object other$batchAddFriendDto = other.getBatchAddFriendDto();
        if (this$batchAddFriendDto == null ? other$batchAddFriendDto != null : !this$batchAddFriendDto.equals(other$batchAddFriendDto))
            return false;
        final Object this$jsonContent = this.getJsonContent();
        final Object other$jsonContent = other.getJsonContent();
        if (this$jsonContent == null ? other$jsonContent != null : !this$jsonContent.equals(other$jsonContent))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TemplateTimesTaskDto;
    }

    @Override
    public int hashCode() {
        // Fields fold in the same order as in equals, each as result*59 plus its hash, with 43 for
        // null.
        final int PRIME = 59;
        int result = 1;
        final Object $taskType = this.getTaskType();
        result = result * PRIME + ($taskType == null ? 43 : $taskType.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $taskTime = this.getTaskTime();
        result = result * PRIME + ($taskTime == null ? 43 : $taskTime.hashCode());
        final Object $remindTime = this.getRemindTime();
        result = result * PRIME + ($remindTime == null ? 43 : $remindTime.hashCode());
        final Object $expectCompleteTime = this.getExpectCompleteTime();
        result = result * PRIME + ($expectCompleteTime == null ? 43 : $expectCompleteTime.hashCode());
        final Object $groupSendDto = this.getGroupSendDto();
        result = result * PRIME + ($groupSendDto == null ? 43 : $groupSendDto.hashCode());
        final Object $manualCallDto = this.getManualCallDto();
        result = result * PRIME + ($manualCallDto == null ? 43 : $manualCallDto.hashCode());
        final Object $smsDto = this.getSmsDto();
        result = result * PRIME + ($smsDto == null ? 43 : $smsDto.hashCode());
        final Object $batchAddFriendDto = this.getBatchAddFriendDto();
        result = result * PRIME + ($batchAddFriendDto == null ? 43 : $batchAddFriendDto.hashCode());
        final Object $jsonContent = this.getJsonContent();
        result = result * PRIME + ($jsonContent == null ? 43 : $jsonContent.hashCode());
        return result;
    }

    /**
     * The output includes all payload objects and jsonContent, so it can be long for group-send or
     * batch-add tasks.
     */
    public String toString() {
        return "TemplateTimesTaskDto(id=" + this.getId() + ", taskType=" + this.getTaskType() + ", taskTime=" + this.getTaskTime() + ", remindTime=" + this.getRemindTime() + ", expectCompleteTime=" + this.getExpectCompleteTime() + ", groupSendDto=" + this.getGroupSendDto() + ", manualCallDto=" + this.getManualCallDto() + ", smsDto=" + this.getSmsDto() + ", batchAddFriendDto=" + this.getBatchAddFriendDto() + ", jsonContent=" + this.getJsonContent() + ")";
    }
}
