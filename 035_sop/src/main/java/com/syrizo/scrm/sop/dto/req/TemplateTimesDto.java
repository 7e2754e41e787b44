/*
 * Describes one "times" entry of a template: a name, a sort value and the tasks run under it.
 * validateParams checks this entry's own fields and then cascades into every nested
 * TemplateTimesTaskDto. That cascade also fills in each task's derived fields, such as jsonContent
 * and remindTime. Callers should run it before reading those values.
 */
package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateTimesDto {

    /**
     * Checks run in a fixed order: name, then sort, then tasks. The first failure throws
     * IllegalArgumentException and stops the rest. A null or empty task list passes, so an entry
     * with no tasks is valid. forEach also stops at the first task that fails, so tasks after it
     * stay unvalidated and keep any stale derived fields.
     */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(timesName),"次数名称不能为空");
        Preconditions.checkArgument(Objects.nonNull(sort),"次数对应的顺序值不能为空");
        if(CollectionUtils.isNotEmpty(templateTimesTasks)){
            templateTimesTasks.forEach(TemplateTimesTaskDto::validateParams);
        }
    }

    /**
     * id is not checked in validateParams and may be null, for example on a newly created entry.
     */
    private String id;
    private String timesName;
    private Integer sort;
    private List<TemplateTimesTaskDto> templateTimesTasks;

    public String getId() {
        return this.id;
    }

    public String getTimesName() {
        return this.timesName;
    }

    public Integer getSort() {
        return this.sort;
    }

    public List<TemplateTimesTaskDto> getTemplateTimesTasks() {
        return this.templateTimesTasks;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setTimesName(final String timesName) {
        this.timesName = timesName;
    }

    public void setSort(final Integer sort) {
        this.sort = sort;
    }

    public void setTemplateTimesTasks(final List<TemplateTimesTaskDto> templateTimesTasks) {
        this.templateTimesTasks = templateTimesTasks;
    }

    /**
     * Equality covers all four fields, including the task list. The list comparison is element by
     * element, so two entries match only when their tasks match in the same order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TemplateTimesDto)) return false;
        final TemplateTimesDto other = (TemplateTimesDto) o;
        // The canEqual call on the other object lets a subclass that overrides canEqual decline
        // equality, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual((Object) this)) return false;
        final Object this$sort = this.getSort();
        final Object other$sort = other.getSort();
        if (this$sort == null ? other$sort != null : !this$sort.equals(other$sort)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$timesName = this.getTimesName();
        final Object other$timesName = other.getTimesName();
        if (this$timesName == null ? other$timesName != null : !this$timesName.equals(other$timesName)) return false;
        final Object this$templateTimesTasks = this.getTemplateTimesTasks();
        final Object other$templateTimesTasks = other.getTemplateTimesTasks();
        if (this$templateTimesTasks == null ? other$templateTimesTasks != null : !this$templateTimesTasks.equals(other$templateTimesTasks))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TemplateTimesDto;
    }

    @Override
    public int hashCode() {
        // Fields fold in the same order as in equals: sort, id, timesName, then tasks. Each step
        // is result*59 plus the field's hash, or 43 when the field is null.
        final int PRIME = 59;
        int result = 1;
        final Object $sort = this.getSort();
        result = result * PRIME + ($sort == null ? 43 : $sort.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $timesName = this.getTimesName();
        result = result * PRIME + ($timesName == null ? 43 : $timesName.hashCode());
        final Object $templateTimesTasks = this.getTemplateTimesTasks();
        result = result * PRIME + ($templateTimesTasks == null ? 43 : $templateTimesTasks.hashCode());
        return result;
    }

    /**
     * Nested tasks print through their own toString, so the output includes each task's payloads
     * and jsonContent.
     */
    public String toString() {
        return "TemplateTimesDto(id=" + this.getId() + ", timesName=" + this.getTimesName() + ", sort=" + this.getSort() + ", templateTimesTasks=" + this.getTemplateTimesTasks() + ")";
    }
}
