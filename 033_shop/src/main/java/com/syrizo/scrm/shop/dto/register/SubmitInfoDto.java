/*
 * Holds the data a caller submits for one step of a shop registration flow, and checks that data
 * before it is used. validate() first requires step and type to be non-null and known to
 * RegisterStep and SubmitInfoOptType. It then applies one of three step-specific rule sets:
 * super-administrator contact details, business licence plus legal-person ID data, or shop names
 * plus return and company addresses. Each failed rule throws IllegalArgumentException through
 * Guava Preconditions with its own message, so the first failure stops the check. The other
 * members are plain accessors and value-based equals, hashCode and toString over all fourteen
 * fields.
 */
package com.syrizo.scrm.shop.dto.register;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.shop.enums.IdCardType;
import com.syrizo.scrm.shop.enums.LicenseType;
import com.syrizo.scrm.shop.enums.RegisterStep;
import com.syrizo.scrm.shop.enums.SubmitInfoOptType;
import com.syrizo.scrm.shop.enums.WxSubjectType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 入驻 提交信息dto
 */
public class SubmitInfoDto {

    /**
     * 类型 {@link SubmitInfoOptType}
     */
    private Integer type;

    /**
     * 具体进度 {@link RegisterStep}
     */
    private Integer step;

    /**
     * 流程实例编号
     */
    private String num;

    /**
     * 主体类型 {@link WxSubjectType}
     */
    private Integer subjectType;

    /**
     * 营业执照信息
     */
    private BusiLicenseDto busiLicense;

    /**
     * 商家简称
     */
    private String merchantShortname;

    /**
     * 法人证件信息
     */
    private IdCardInfoDto idCardInfo;

    /**
     * 超级管理员联系人信息
     */
    private SuperAdministratorInfoDto superAdministratorInfo;

    /**
     * 店铺名称信息
     */
    private NameInfoDto nameInfo;

    /**
     * 退货信息
     */
    private ReturnInfoDto returnInfo;

    /**
     * 公司地址信息
     */
    private ReturnInfoDto companyAddress;

    /**
     * 特殊资质
     */
    private List<String> specialQualification;

    /**
     * 补充材料
     */
    private List<String> supplementaryMaterial;

    /**
     * 补充说明
     */
    private String supplementaryDesc;

    /**
     * 参数校验
     */
    public void validate() {

        // Step is checked first because the branch below is chosen by it. A null or unknown step
        // stops here with the message "step为空或不存在", before any section is read.
        Preconditions.checkArgument(step != null && RegisterStep.isExistByType(step), "step为空或不存在");
        // Type must also be present and known, although no later rule depends on its value. Both
        // of these checks run for every step.
        Preconditions.checkArgument(type != null && SubmitInfoOptType.isExistByType(type), "type为空或不存在");

        // The enum's type value is the receiver of equals, so the comparison never dereferences
        // step itself. A step that is known but matches none of the three branches passes with
        // only the two checks above.
        if (RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType().equals(step)) {
            // This null check has to come before the field reads below. Without it, a missing
            // object would surface as a NullPointerException instead of an argument error with a
            // readable message.
            Preconditions.checkArgument(superAdministratorInfo != null, "superAdministratorInfo不能为null");
            // isNotBlank rejects null, empty and whitespace-only strings, so a name of "  " fails
            // here just as a missing one does.
            Preconditions.checkArgument(StringUtils.isNotBlank(superAdministratorInfo.getName()), "超管姓名不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(superAdministratorInfo.getIdCardNumber()), "证件号码不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(superAdministratorInfo.getPhone()), "手机号不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(superAdministratorInfo.getMail()), "邮箱不能为空");
            // The checks run top to bottom and stop at the first failure. With both mail and
            // WeChat ID blank, only the mail message is reported.
            Preconditions.checkArgument(StringUtils.isNotBlank(superAdministratorInfo.getWxName()), "微信号不能为空");
        } else if (RegisterStep.TWO_SUBMIT_PAYMENT_QUALIFICATION_VERIFY_ACCOUNT.getType().equals(step)) {
            // subjectType is read only in this step. It must be non-null and a value known to
            // WxSubjectType.
            Preconditions.checkArgument(subjectType != null && WxSubjectType.isExistByType(subjectType), "主体类型为空或不存在");
            // Guards the licence getters that follow, in the same way the other nested-object null
            // checks do.
            Preconditions.checkArgument(busiLicense != null, "busiLicense不能为null");
            // The licence type must be a code that exists in LicenseType. A null value and an
            // unknown value both fail this one check with the same "不能为空" message.
            Preconditions.checkArgument(busiLicense.getLicenseType() != null && LicenseType.isExistByType(busiLicense.getLicenseType()), "营业执照类型不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(busiLicense.getPicFile()), "营业执照地址不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(busiLicense.getRegistrationNum()), "营业执照注册号/信用代码不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(busiLicense.getMerchantName()), "营业执照商家名称不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(busiLicense.getLegalRepresentative()), "营业执照经营者/法定代表人姓名不能为空");
            // The registration date is only required to be non-blank; its format is not checked
            // here.
            Preconditions.checkArgument(StringUtils.isNotBlank(busiLicense.getStartDate()), "营业执照注册日期不能为空");
            // merchantShortname is a top-level field, not part of busiLicense, but it is required
            // only in this step.
            Preconditions.checkArgument(StringUtils.isNotBlank(merchantShortname), "商户简称不能为空");
            // Must precede the idCardInfo getters below, for the same reason as the other nested
            // null checks.
            Preconditions.checkArgument(idCardInfo != null, "idCardInfo不能为null");
            // The ID document type must be non-null and a code known to IdCardType.
            Preconditions.checkArgument(idCardInfo.getType() != null && IdCardType.isExistByType(idCardInfo.getType()), "证件类型为空或不存在");
            Preconditions.checkArgument(StringUtils.isNotBlank(idCardInfo.getPortraitPicFile()), "人像面照片不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(idCardInfo.getNationPicFile()), "国徽面照片不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(idCardInfo.getIdCardName()), "证件姓名不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(idCardInfo.getIdCardNumber()), "证件号码不能为空");
            // This is the last rule of step two. Across all three steps, validate never reads num,
            // specialQualification, supplementaryMaterial or supplementaryDesc.
            Preconditions.checkArgument(StringUtils.isNotBlank(idCardInfo.getStartDate()), "证件注册日期不能为空");
        } else if (RegisterStep.THREE_SHOP_BASIC_INFO_PAYMENT_SIGNING.getType().equals(step)) {
            // Step three needs three nested objects: nameInfo, returnInfo and companyAddress. Each
            // is null-checked immediately before its own fields are read.
            Preconditions.checkArgument(nameInfo != null, "nameInfo不能为null");
            Preconditions.checkArgument(StringUtils.isNotBlank(nameInfo.getNickname()), "店铺名称不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(nameInfo.getAbbr()), "店铺简称不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(nameInfo.getIntroduction()), "介绍内容不能为空");
            // For returnInfo only province name, phone and mail are required; no other field of
            // ReturnInfoDto is checked.
            Preconditions.checkArgument(returnInfo != null, "returnInfo不能为null");
            Preconditions.checkArgument(StringUtils.isNotBlank(returnInfo.getProvinceName()), "省份不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(returnInfo.getTelNumber()), "手机号不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(returnInfo.getMail()), "邮箱不能为空");
            // companyAddress is also a ReturnInfoDto. It is held to the same three required fields
            // as returnInfo, and its failures use the same messages.
            Preconditions.checkArgument(companyAddress != null, "companyAddress不能为null");
            Preconditions.checkArgument(StringUtils.isNotBlank(companyAddress.getProvinceName()), "省份不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(companyAddress.getTelNumber()), "手机号不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(companyAddress.getMail()), "邮箱不能为空");
        }
    }

    public Integer getType() {
        return type;
    }

    public Integer getStep() {
        return step;
    }

    public String getNum() {
        return num;
    }

    public Integer getSubjectType() {
        return subjectType;
    }

    public BusiLicenseDto getBusiLicense() {
        return busiLicense;
    }

    public String getMerchantShortname() {
        return merchantShortname;
    }

    public IdCardInfoDto getIdCardInfo() {
        return idCardInfo;
    }

    public SuperAdministratorInfoDto getSuperAdministratorInfo() {
        return superAdministratorInfo;
    }

    public NameInfoDto getNameInfo() {
        return nameInfo;
    }

    public ReturnInfoDto getReturnInfo() {
        return returnInfo;
    }

    public ReturnInfoDto getCompanyAddress() {
        return companyAddress;
    }

    /**
     * Returns the stored list reference itself, and the setter stores the given list the same way.
     * Changes a caller makes to the list therefore show up in this object.
     */
    public List<String> getSpecialQualification() {
        return specialQualification;
    }

    public List<String> getSupplementaryMaterial() {
        return supplementaryMaterial;
    }

    public String getSupplementaryDesc() {
        return supplementaryDesc;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public void setStep(final Integer step) {
        this.step = step;
    }

    public void setNum(final String num) {
        this.num = num;
    }

    public void setSubjectType(final Integer subjectType) {
        this.subjectType = subjectType;
    }

    public void setBusiLicense(final BusiLicenseDto busiLicense) {
        this.busiLicense = busiLicense;
    }

    public void setMerchantShortname(final String merchantShortname) {
        this.merchantShortname = merchantShortname;
    }

    public void setIdCardInfo(final IdCardInfoDto idCardInfo) {
        this.idCardInfo = idCardInfo;
    }

    public void setSuperAdministratorInfo(final SuperAdministratorInfoDto superAdministratorInfo) {
        this.superAdministratorInfo = superAdministratorInfo;
    }

    public void setNameInfo(final NameInfoDto nameInfo) {
        this.nameInfo = nameInfo;
    }

    public void setReturnInfo(final ReturnInfoDto returnInfo) {
        this.returnInfo = returnInfo;
    }

    public void setCompanyAddress(final ReturnInfoDto companyAddress) {
        this.companyAddress = companyAddress;
    }

    public void setSpecialQualification(final List<String> specialQualification) {
        this.specialQualification = specialQualification;
    }

    public void setSupplementaryMaterial(final List<String> supplementaryMaterial) {
        this.supplementaryMaterial = supplementaryMaterial;
    }

    public void setSupplementaryDesc(final String supplementaryDesc) {
        this.supplementaryDesc = supplementaryDesc;
    }

    /**
     * Two instances are equal when all fourteen fields match by value. A null field equals only
     * null, and nested DTOs and lists are compared by their own equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here without a separate
        // check.
        if (!(o instanceof SubmitInfoDto)) {
            return false;
        }
        final SubmitInfoDto other = (SubmitInfoDto) o;
        // A subclass that overrides canEqual can refuse to be equal to a plain SubmitInfoDto. This
        // keeps a.equals(b) and b.equals(a) giving the same answer when one side is a subclass.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        // Null-safe comparison: two nulls count as equal, exactly one null counts as unequal, and
        // otherwise the value's equals decides. Every field below repeats this pattern.
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) {
            return false;
        }
        final Object this$step = this.getStep();
        final Object other$step = other.getStep();
        if (this$step == null ? other$step != null : !this$step.equals(other$step)) {
            return false;
        }
        final Object this$subjectType = this.getSubjectType();
        final Object other$subjectType = other.getSubjectType();
        if (this$subjectType == null ? other$subjectType != null : !this$subjectType.equals(other$subjectType)) {
            return false;
        }
        // Fields are compared in an order that differs from their declaration order. The order
        // only decides which mismatch is found first, not the final answer.
        final Object this$num = this.getNum();
        final Object other$num = other.getNum();
        if (this$num == null ? other$num != null : !this$num.equals(other$num)) {
            return false;
        }
        final Object this$busiLicense = this.getBusiLicense();
        final Object other$busiLicense = other.getBusiLicense();
        if (this$busiLicense == null ? other$busiLicense != null : !this$busiLicense.equals(other$busiLicense)) {
            return false;
        }
        final Object this$merchantShortname = this.getMerchantShortname();
        final Object other$merchantShortname = other.getMerchantShortname();
        if (this$merchantShortname == null ? other$merchantShortname != null : !this$merchantShortname.equals(other$merchantShortname)) {
            return false;
        }
        final Object this$idCardInfo = this.getIdCardInfo();
        final Object other$idCardInfo = other.getIdCardInfo();
        if (this$idCardInfo == null ? other$idCardInfo != null : !this$idCardInfo.equals(other$idCardInfo)) {
            return false;
        }
        final Object this$superAdministratorInfo = this.getSuperAdministratorInfo();
        final Object other$superAdministratorInfo = other.getSuperAdministratorInfo();
        if (this$superAdministratorInfo == null ? other$superAdministratorInfo != null : !this$superAdministratorInfo.equals(other$superAdministratorInfo)) {
            return false;
        }
        final Object this$nameInfo = this.getNameInfo();
        final Object other$nameInfo = other.getNameInfo();
        if (this$nameInfo == null ? other$nameInfo != null : !this$nameInfo.equals(other$nameInfo)) {
            return false;
        }
        final Object this$returnInfo = this.getReturnInfo();
        final Object other$returnInfo = other.getReturnInfo();
        if (this$returnInfo == null ? other$returnInfo != null : !this$returnInfo.equals(other$returnInfo)) {
            return false;
        }
        final Object this$companyAddress = this.getCompanyAddress();
        final Object other$companyAddress = other.getCompanyAddress();
        if (this$companyAddress == null ? other$companyAddress != null : !this$companyAddress.equals(other$companyAddress)) {
            return false;
        }
        final Object this$specialQualification = this.getSpecialQualification();
        final Object other$specialQualification = other.getSpecialQualification();
        if (this$specialQualification == null ? other$specialQualification != null : !this$specialQualification.equals(other$specialQualification)) {
            return false;
        }
        final Object this$supplementaryMaterial = this.getSupplementaryMaterial();
        final Object other$supplementaryMaterial = other.getSupplementaryMaterial();
        if (this$supplementaryMaterial == null ? other$supplementaryMaterial != null : !this$supplementaryMaterial.equals(other$supplementaryMaterial)) {
            return false;
        }
        final Object this$supplementaryDesc = this.getSupplementaryDesc();
        final Object other$supplementaryDesc = other.getSupplementaryDesc();
        if (this$supplementaryDesc == null ? other$supplementaryDesc != null : !this$supplementaryDesc.equals(other$supplementaryDesc)) {
            return false;
        }
        // Reached only after all fourteen comparisons have passed.
        return true;
    }

    /**
     * Returns true for this class and any subclass that does not override it. equals calls it on
     * the other object so that either side can veto equality.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SubmitInfoDto;
    }

    @Override
    public int hashCode() {
        // Combines the same fourteen values that equals compares, in the same order. Objects that
        // equals treats as equal therefore get equal hashes, provided the nested DTOs' hashCode
        // agrees with their equals.
        final int PRIME = 59;
        int result = 1;
        final Object $type = this.getType();
        // Each step multiplies the running result by 59 and adds the field's hash, or 43 when the
        // field is null. With type and step both null: 1×59+43 = 102, then 102×59+43 = 6061.
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $step = this.getStep();
        result = result * PRIME + ($step == null ? 43 : $step.hashCode());
        final Object $subjectType = this.getSubjectType();
        result = result * PRIME + ($subjectType == null ? 43 : $subjectType.hashCode());
        final Object $num = this.getNum();
        result = result * PRIME + ($num == null ? 43 : $num.hashCode());
        final Object $busiLicense = this.getBusiLicense();
        result = result * PRIME + ($busiLicense == null ? 43 : $busiLicense.hashCode());
        final Object $merchantShortname = this.getMerchantShortname();
        result = result * PRIME + ($merchantShortname == null ? 43 : $merchantShortname.hashCode());
        final Object $idCardInfo = this.getIdCardInfo();
        result = result * PRIME + ($idCardInfo == null ? 43 : $idCardInfo.hashCode());
        final Object $superAdministratorInfo = this.getSuperAdministratorInfo();
        result = result * PRIME + ($superAdministratorInfo == null ? 43 : $superAdministratorInfo.hashCode());
        final Object $nameInfo = this.getNameInfo();
        result = result * PRIME + ($nameInfo == null ? 43 : $nameInfo.hashCode());
        final Object $returnInfo = this.getReturnInfo();
        result = result * PRIME + ($returnInfo == null ? 43 : $returnInfo.hashCode());
        final Object $companyAddress = this.getCompanyAddress();
        result = result * PRIME + ($companyAddress == null ? 43 : $companyAddress.hashCode());
        final Object $specialQualification = this.getSpecialQualification();
        result = result * PRIME + ($specialQualification == null ? 43 : $specialQualification.hashCode());
        final Object $supplementaryMaterial = this.getSupplementaryMaterial();
        result = result * PRIME + ($supplementaryMaterial == null ? 43 : $supplementaryMaterial.hashCode());
        final Object $supplementaryDesc = this.getSupplementaryDesc();
        result = result * PRIME + ($supplementaryDesc == null ? 43 : $supplementaryDesc.hashCode());
        // Intermediate results overflow and wrap silently under int arithmetic. This is expected
        // and still yields a consistent hash.
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field in the form name=value. Null fields print as "null", and nested
        // DTOs and lists appear through their own toString.
        return "SubmitInfoDto(type=" + this.getType() + ", step=" + this.getStep() + ", num=" + this.getNum() + ", subjectType=" + this.getSubjectType() + ", busiLicense=" + this.getBusiLicense() + ", merchantShortname=" + this.getMerchantShortname() + ", idCardInfo=" + this.getIdCardInfo() + ", superAdministratorInfo=" + this.getSuperAdministratorInfo() + ", nameInfo=" + this.getNameInfo() + ", returnInfo=" + this.getReturnInfo() + ", companyAddress=" + this.getCompanyAddress() + ", specialQualification=" + this.getSpecialQualification() + ", supplementaryMaterial=" + this.getSupplementaryMaterial() + ", supplementaryDesc=" + this.getSupplementaryDesc() + ")";
    }
}
