/*
 * Holds a company's settings as read from JSON through Jackson, with getters, setters and
 * value-style equality, hashing and text output over the same thirteen fields. Each @JsonAlias
 * adds a snake_case key as a second accepted name beside the camelCase property name, so either
 * spelling fills the field. The fields vid, name and verifyStatus carry no alias and bind only
 * under their own names. Equality and hashing both treat two nulls as equal, so they stay
 * consistent with each other.
 */
package com.syrizo.scrm.wwlogin.dto;

import com.fasterxml.jackson.annotation.JsonAlias;

public class CorpSettings {
    /**
     * Fields are package-private and reached through the accessors below; the alias here and the
     * one on the matching setter describe the same property.
     */
    @JsonAlias({"corp_alias"})
    String corpAlias;

    @JsonAlias({"corp_full_name"})
    String corpFullName;

    @JsonAlias({"logo_path"})
    String logoPath;

    /**
     * No alias: only the key "vid" fills this field.
     */
    String vid;

    @JsonAlias({"corp_id"})
    String corpId;

    @JsonAlias({"root_depart_id"})
    String rootDepartId;

    @JsonAlias({"root_depart_name"})
    String rootDepartName;

    @JsonAlias({"encode_corp_id"})
    String encodeCorpId;

    String name;

    @JsonAlias({"cont_mobile"})
    String contMobile;

    /**
     * Unlike its neighbours this has no alias, so only the exact key "verifyStatus" is read into
     * it.
     */
    String verifyStatus;

    /**
     * The alias is all lower case ("usercnt"), while the property name itself is "userCnt";
     * Jackson matches names case-sensitively by default, so both spellings are accepted as
     * written. Integer rather than int keeps a missing count as null instead of 0.
     */
    @JsonAlias({"usercnt"})
    Integer userCnt;

    /**
     * Same pattern as userCnt: "partycnt" or "partyCnt" both fill this nullable count.
     */
    @JsonAlias({"partycnt"})
    Integer partyCnt;

    public String getCorpAlias() {
        return corpAlias;
    }

    public String getCorpFullName() {
        return corpFullName;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getVid() {
        return vid;
    }

    public String getCorpId() {
        return corpId;
    }

    public String getRootDepartId() {
        return rootDepartId;
    }

    public String getRootDepartName() {
        return rootDepartName;
    }

    public String getEncodeCorpId() {
        return encodeCorpId;
    }

    public String getName() {
        return name;
    }

    public String getContMobile() {
        return contMobile;
    }

    public String getVerifyStatus() {
        return verifyStatus;
    }

    public Integer getUserCnt() {
        return userCnt;
    }

    public Integer getPartyCnt() {
        return partyCnt;
    }

    /**
     * Repeats the field's alias; Jackson gathers annotations from the field and setter of one
     * property, so keep the two in step if the JSON key changes.
     */
    @JsonAlias({"corp_alias"})
    public void setCorpAlias(final String corpAlias) {
        this.corpAlias = corpAlias;
    }

    @JsonAlias({"corp_full_name"})
    public void setCorpFullName(final String corpFullName) {
        this.corpFullName = corpFullName;
    }

    @JsonAlias({"logo_path"})
    public void setLogoPath(final String logoPath) {
        this.logoPath = logoPath;
    }

    /**
     * Plain setter with no alias, matching the unannotated field.
     */
    public void setVid(final String vid) {
        this.vid = vid;
    }

    @JsonAlias({"corp_id"})
    public void setCorpId(final String corpId) {
        this.corpId = corpId;
    }

    @JsonAlias({"root_depart_id"})
    public void setRootDepartId(final String rootDepartId) {
        this.rootDepartId = rootDepartId;
    }

    @JsonAlias({"root_depart_name"})
    public void setRootDepartName(final String rootDepartName) {
        this.rootDepartName = rootDepartName;
    }

    @JsonAlias({"encode_corp_id"})
    public void setEncodeCorpId(final String encodeCorpId) {
        this.encodeCorpId = encodeCorpId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @JsonAlias({"cont_mobile"})
    public void setContMobile(final String contMobile) {
        this.contMobile = contMobile;
    }

    public void setVerifyStatus(final String verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    @JsonAlias({"usercnt"})
    public void setUserCnt(final Integer userCnt) {
        this.userCnt = userCnt;
    }

    @JsonAlias({"partycnt"})
    public void setPartyCnt(final Integer partyCnt) {
        this.partyCnt = partyCnt;
    }

    /**
     * Compares all thirteen fields, counts first and then the strings; the order only decides
     * which mismatch returns false first, not the result. A null field equals only a null field.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CorpSettings)) return false;
        final CorpSettings other = (CorpSettings) o;
        // Asking the other object whether it accepts this one keeps equals symmetric if a subclass
        // overrides canEqual to refuse plain instances.
        if (!other.canEqual(this)) return false;
        final Object this$userCnt = this.getUserCnt();
        final Object other$userCnt = other.getUserCnt();
        if (this$userCnt == null ? other$userCnt != null : !this$userCnt.equals(other$userCnt)) return false;
        final Object this$partyCnt = this.getPartyCnt();
        final Object other$partyCnt = other.getPartyCnt();
        if (this$partyCnt == null ? other$partyCnt != null : !this$partyCnt.equals(other$partyCnt)) return false;
        final Object this$corpAlias = this.getCorpAlias();
        final Object other$corpAlias = other.getCorpAlias();
        if (this$corpAlias == null ? other$corpAlias != null : !this$corpAlias.equals(other$corpAlias)) return false;
        final Object this$corpFullName = this.getCorpFullName();
        final Object other$corpFullName = other.getCorpFullName();
        if (this$corpFullName == null ? other$corpFullName != null : !this$corpFullName.equals(other$corpFullName))
            return false;
        final Object this$logoPath = this.getLogoPath();
        final Object other$logoPath = other.getLogoPath();
        if (this$logoPath == null ? other$logoPath != null : !this$logoPath.equals(other$logoPath)) return false;
        final Object this$vid = this.getVid();
        final Object other$vid = other.getVid();
        if (this$vid == null ? other$vid != null : !this$vid.equals(other$vid)) return false;
        final Object this$corpId = this.getCorpId();
        final Object other$corpId = other.getCorpId();
        if (this$corpId == null ? other$corpId != null : !this$corpId.equals(other$corpId)) return false;
        final Object this$rootDepartId = this.getRootDepartId();
        final Object other$rootDepartId = other.getRootDepartId();
        if (this$rootDepartId == null ? other$rootDepartId != null : !this$rootDepartId.equals(other$rootDepartId))
            return false;
        final Object this$rootDepartName = this.getRootDepartName();
        final Object other$rootDepartName = other.getRootDepartName();
        if (this$rootDepartName == null ? other$rootDepartName != null : !this$rootDepartName.equals(other$rootDepartName))
            return false;
        final Object this$encodeCorpId = this.getEncodeCorpId();
        final Object other$encodeCorpId = other.getEncodeCorpId();
        if (this$encodeCorpId == null ? other$encodeCorpId != null : !this$encodeCorpId.equals(other$encodeCorpId))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$contMobile = this.getContMobile();
        final Object other$contMobile = other.getContMobile();
        if (this$contMobile == null ? other$contMobile != null : !this$contMobile.equals(other$contMobile))
            return false;
        final Object this$verifyStatus = this.getVerifyStatus();
        final Object other$verifyStatus = other.getVerifyStatus();
        if (this$verifyStatus == null ? other$verifyStatus != null : !this$verifyStatus.equals(other$verifyStatus))
            return false;
        return true;
    }

    /**
     * Override together with equals in any subclass that adds fields, so mixed comparisons return
     * false in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CorpSettings;
    }

    /**
     * Folds every field that equals compares, so equal objects always hash alike. Each step is
     * result*59 plus the field's hash, or 43 for null; with every field null the chain starts
     * 1*59+43 = 102, then 102*59+43 = 6061, and so on through thirteen steps. Int overflow simply
     * wraps and does not throw.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Same field order as equals; changing the order changes the hash value but not its
        // consistency with equals.
        final Object $userCnt = this.getUserCnt();
        result = result * PRIME + ($userCnt == null ? 43 : $userCnt.hashCode());
        final Object $partyCnt = this.getPartyCnt();
        result = result * PRIME + ($partyCnt == null ? 43 : $partyCnt.hashCode());
        final Object $corpAlias = this.getCorpAlias();
        result = result * PRIME + ($corpAlias == null ? 43 : $corpAlias.hashCode());
        final Object $corpFullName = this.getCorpFullName();
        result = result * PRIME + ($corpFullName == null ? 43 : $corpFullName.hashCode());
        final Object $logoPath = this.getLogoPath();
        result = result * PRIME + ($logoPath == null ? 43 : $logoPath.hashCode());
        final Object $vid = this.getVid();
        result = result * PRIME + ($vid == null ? 43 : $vid.hashCode());
        final Object $corpId = this.getCorpId();
        result = result * PRIME + ($corpId == null ? 43 : $corpId.hashCode());
        final Object $rootDepartId = this.getRootDepartId();
        result = result * PRIME + ($rootDepartId == null ? 43 : $rootDepartId.hashCode());
        final Object $rootDepartName = this.getRootDepartName();
        result = result * PRIME + ($rootDepartName == null ? 43 : $rootDepartName.hashCode());
        final Object $encodeCorpId = this.getEncodeCorpId();
        result = result * PRIME + ($encodeCorpId == null ? 43 : $encodeCorpId.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $contMobile = this.getContMobile();
        result = result * PRIME + ($contMobile == null ? 43 : $contMobile.hashCode());
        final Object $verifyStatus = this.getVerifyStatus();
        result = result * PRIME + ($verifyStatus == null ? 43 : $verifyStatus.hashCode());
        return result;
    }

    /**
     * Prints fields in declaration order; string concatenation turns null fields into the text
     * "null", and the mobile number appears in full.
     */
    @Override
    public String toString() {
        return "CorpSettings(corpAlias=" + this.getCorpAlias() + ", corpFullName=" + this.getCorpFullName() + ", logoPath=" + this.getLogoPath() + ", vid=" + this.getVid() + ", corpId=" + this.getCorpId() + ", rootDepartId=" + this.getRootDepartId() + ", rootDepartName=" + this.getRootDepartName() + ", encodeCorpId=" + this.getEncodeCorpId() + ", name=" + this.getName() + ", contMobile=" + this.getContMobile() + ", verifyStatus=" + this.getVerifyStatus() + ", userCnt=" + this.getUserCnt() + ", partyCnt=" + this.getPartyCnt() + ")";
    }
}
