/*
 * Holds a request to send a notice to a list of staff about one customer: the recipients'
 * weworkUserNum values, the message text and the customer id. validate must pass before the fields
 * are used. Equality and hashing cover all three fields.
 */
package com.syrizo.scrm.lockcustomer.dto;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class NoticeSalesReq implements Serializable{
    /**
     * 通知人
     */
    private List<String> toWeworkUserNums;

    /**
     * 通知内容
     */
    private String content;
    /**
     * 客户id
     */
    private String contactId;

    /**
     * Checks run in field order and stop at the first failure with IllegalArgumentException. A
     * null or empty recipient list fails, and content of only spaces fails because isNotBlank
     * rejects whitespace. The list's elements are not checked, so a list holding one empty string
     * passes.
     */
    public void validate(){
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(toWeworkUserNums), "通知的售后人员为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(content), "通知内容为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(contactId), "客户id为空");
    }

    public List<String> getToWeworkUserNums() {
        return toWeworkUserNums;
    }

    public String getContent() {
        return content;
    }

    public String getContactId() {
        return contactId;
    }

    public void setToWeworkUserNums(List<String> toWeworkUserNums) {
        this.toWeworkUserNums = toWeworkUserNums;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Null-safe equality over all three fields. The recipient list compares in order, so the same
     * users in a different order are not equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof NoticeSalesReq)) return false;
        final NoticeSalesReq other = (NoticeSalesReq) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$toWeworkUserNums = this.getToWeworkUserNums();
        final Object other$toWeworkUserNums = other.getToWeworkUserNums();
        if (this$toWeworkUserNums == null ? other$toWeworkUserNums != null : !this$toWeworkUserNums.equals(other$toWeworkUserNums))
            return false;
        final Object this$content = this.getContent();
        final Object other$content = other.getContent();
        if (this$content == null ? other$content != null : !this$content.equals(other$content)) return false;
        final Object this$contactId = this.getContactId();
        final Object other$contactId = other.getContactId();
        if (this$contactId == null ? other$contactId != null : !this$contactId.equals(other$contactId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof NoticeSalesReq;
    }

    /**
     * With every field null the result goes 1*59+43 = 102, then 102*59+43 = 6061, then 6061*59+43
     * = 357642.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $toWeworkUserNums = this.getToWeworkUserNums();
        result = result * PRIME + ($toWeworkUserNums == null ? 43 : $toWeworkUserNums.hashCode());
        final Object $content = this.getContent();
        result = result * PRIME + ($content == null ? 43 : $content.hashCode());
        final Object $contactId = this.getContactId();
        result = result * PRIME + ($contactId == null ? 43 : $contactId.hashCode());
        return result;
    }

    public String toString() {
        return "NoticeSalesReq(toWeworkUserNums=" + this.getToWeworkUserNums() + ", content=" + this.getContent() + ", contactId=" + this.getContactId() + ")";
    }
}
