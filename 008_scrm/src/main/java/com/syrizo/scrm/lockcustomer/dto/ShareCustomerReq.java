/*
 * Holds one request body that serves several customer-sharing operations, each with its own
 * validate method. validateForQuery and validateForPermission require the setting type, and the
 * permission check also needs a single weworkUserNum. validateForAdd requires status, and when it
 * is enabled it also needs at least one member or department. Two display flags default from
 * YnEnum when the object is built, and an optional ShareCustomerConfigDto rides along with the
 * request. equals, hashCode and toString cover all eight fields.
 */
package com.syrizo.scrm.lockcustomer.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.dto.req.ShareCustomerConfigDto;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ShareCustomerReq implements Serializable {

    /**
     * 是否启用
     */
    private Integer status;

    /**
     * 子配置类型
     */
    private SettingEnum type;

    /**
     * 员工weworkUserNum
     */
    private String weworkUserNum;

    /**
     * 员工weworkUserNums
     */
    private List<String> weworkUserNums;

    /**
     * 部门id
     */
    private List<Long> weworkDepIds;

    /**
     * 只展示配置详情
     */
    private Integer onlyShowConfigDetail = YnEnum.NO.getValue();

    /**
     * 是否填充部门/用户名字
     */
    private Integer fillUserOrDepName = YnEnum.YES.getValue();

    /**
     * No validate method checks this field, and equals and hashCode delegate to
     * ShareCustomerConfigDto's own methods when it is set.
     */
    private ShareCustomerConfigDto customerConfigDto;

    /**
     * Only the setting type is required here. Status, the user lists and the config object may all
     * be null.
     */
    public void validateForQuery(){
        Preconditions.checkArgument(Objects.nonNull(type), "配置类型不能为空");
    }

    /**
     * Type is checked before weworkUserNum, so when both are missing the message reports the type.
     * A number of only spaces fails because isNotBlank rejects whitespace.
     */
    public void validateForPermission(){
        Preconditions.checkArgument(Objects.nonNull(type), "配置类型不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum),"weworkUserNum 不能为空" );
    }

    /**
     * Only status is required, and the setting type is not checked. When status is anything but
     * YnEnum.YES's value, such as NO's value, the member lists may be null or empty.
     */
    public void validateForAdd(){
        Preconditions.checkArgument(Objects.nonNull(status), "是否启用不能为空");
        // The comparison calls equals on YnEnum.YES's value with status as the argument. An
        // Integer that is equal in value matches even when it is a different object, which a ==
        // comparison would not guarantee.
        if(YnEnum.YES.getValue().equals(status)){
            // Either list may be empty if the other has an element: users ["u1"] with departments
            // null passes, and two empty lists fail.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums)
                    || CollectionUtils.isNotEmpty(weworkDepIds), "成员不能为空");
        }
    }

    public Integer getStatus() {
        return status;
    }

    public SettingEnum getType() {
        return type;
    }

    public String getWeworkUserNum() {
        return weworkUserNum;
    }

    public List<String> getWeworkUserNums() {
        return weworkUserNums;
    }

    public List<Long> getWeworkDepIds() {
        return weworkDepIds;
    }

    /**
     * Returns YnEnum.NO's value unless a setter changed it, because the field is initialised at
     * construction. Passing null to the setter replaces the default with null.
     */
    public Integer getOnlyShowConfigDetail() {
        return onlyShowConfigDetail;
    }

    /**
     * Defaults to YnEnum.YES's value in the same way. It stays at that default unless a setter
     * replaces it.
     */
    public Integer getFillUserOrDepName() {
        return fillUserOrDepName;
    }

    public ShareCustomerConfigDto getCustomerConfigDto() {
        return customerConfigDto;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setType(SettingEnum type) {
        this.type = type;
    }

    public void setWeworkUserNum(String weworkUserNum) {
        this.weworkUserNum = weworkUserNum;
    }

    public void setWeworkUserNums(List<String> weworkUserNums) {
        this.weworkUserNums = weworkUserNums;
    }

    public void setWeworkDepIds(List<Long> weworkDepIds) {
        this.weworkDepIds = weworkDepIds;
    }

    public void setOnlyShowConfigDetail(Integer onlyShowConfigDetail) {
        this.onlyShowConfigDetail = onlyShowConfigDetail;
    }

    public void setFillUserOrDepName(Integer fillUserOrDepName) {
        this.fillUserOrDepName = fillUserOrDepName;
    }

    public void setCustomerConfigDto(ShareCustomerConfigDto customerConfigDto) {
        this.customerConfigDto = customerConfigDto;
    }

    /**
     * The fields are compared in a different order from their declarations, with status and the
     * two display flags first. type compares enum constants, the lists compare element by element
     * in order, and customerConfigDto uses its own equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ShareCustomerReq)) return false;
        final ShareCustomerReq other = (ShareCustomerReq) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$onlyShowConfigDetail = this.getOnlyShowConfigDetail();
        final Object other$onlyShowConfigDetail = other.getOnlyShowConfigDetail();
        if (this$onlyShowConfigDetail == null ? other$onlyShowConfigDetail != null : !this$onlyShowConfigDetail.equals(other$onlyShowConfigDetail))
            return false;
        final Object this$fillUserOrDepName = this.getFillUserOrDepName();
        final Object other$fillUserOrDepName = other.getFillUserOrDepName();
        if (this$fillUserOrDepName == null ? other$fillUserOrDepName != null : !this$fillUserOrDepName.equals(other$fillUserOrDepName))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$weworkUserNum = this.getWeworkUserNum();
        final Object other$weworkUserNum = other.getWeworkUserNum();
        if (this$weworkUserNum == null ? other$weworkUserNum != null : !this$weworkUserNum.equals(other$weworkUserNum))
            return false;
        final Object this$weworkUserNums = this.getWeworkUserNums();
        final Object other$weworkUserNums = other.getWeworkUserNums();
        if (this$weworkUserNums == null ? other$weworkUserNums != null : !this$weworkUserNums.equals(other$weworkUserNums))
            return false;
        final Object this$weworkDepIds = this.getWeworkDepIds();
        final Object other$weworkDepIds = other.getWeworkDepIds();
        if (this$weworkDepIds == null ? other$weworkDepIds != null : !this$weworkDepIds.equals(other$weworkDepIds))
            return false;
        final Object this$customerConfigDto = this.getCustomerConfigDto();
        final Object other$customerConfigDto = other.getCustomerConfigDto();
        if (this$customerConfigDto == null ? other$customerConfigDto != null : !this$customerConfigDto.equals(other$customerConfigDto))
            return false;
        return true;
    }

    /**
     * Accepts this class and its subclasses. A subclass with extra fields should override it so
     * that equals stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ShareCustomerReq;
    }

    /**
     * Hashes fields in the same order equals compares them, as result * 59 + hash with 43 for
     * null. The enum field hashes through Enum.hashCode, which is identity-based and may differ
     * between JVM runs.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $onlyShowConfigDetail = this.getOnlyShowConfigDetail();
        result = result * PRIME + ($onlyShowConfigDetail == null ? 43 : $onlyShowConfigDetail.hashCode());
        final Object $fillUserOrDepName = this.getFillUserOrDepName();
        result = result * PRIME + ($fillUserOrDepName == null ? 43 : $fillUserOrDepName.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $weworkUserNum = this.getWeworkUserNum();
        result = result * PRIME + ($weworkUserNum == null ? 43 : $weworkUserNum.hashCode());
        final Object $weworkUserNums = this.getWeworkUserNums();
        result = result * PRIME + ($weworkUserNums == null ? 43 : $weworkUserNums.hashCode());
        final Object $weworkDepIds = this.getWeworkDepIds();
        result = result * PRIME + ($weworkDepIds == null ? 43 : $weworkDepIds.hashCode());
        final Object $customerConfigDto = this.getCustomerConfigDto();
        result = result * PRIME + ($customerConfigDto == null ? 43 : $customerConfigDto.hashCode());
        return result;
    }

    /**
     * Prints all eight fields by name. The enum prints through its toString and the config object
     * through its own toString.
     */
    public String toString() {
        return "ShareCustomerReq(status=" + this.getStatus() + ", type=" + this.getType() + ", weworkUserNum=" + this.getWeworkUserNum() + ", weworkUserNums=" + this.getWeworkUserNums() + ", weworkDepIds=" + this.getWeworkDepIds() + ", onlyShowConfigDetail=" + this.getOnlyShowConfigDetail() + ", fillUserOrDepName=" + this.getFillUserOrDepName() + ", customerConfigDto=" + this.getCustomerConfigDto() + ")";
    }
}
