package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * SOP 模板任务: 短信
 */
@Data
public class SmsDto {

    /** 发送原因 */
    private String reason;

    /** 签名id */
    private String signatureId;

    /** 内容类型 1:自定义内容 其他:短信模板 */
    private Integer contentType;

    /** 自定义内容 */
    private String content;

    /** 短信模板id */
    private String templateId;

    /** 短信中带的获客链接 */
    private List<String> acquisitionLinkIds;

    /**
     * Needs a signature and a content type; type 1 then needs the text, any other type the
     * template id.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(signatureId), "短信签名不能为空");
        Preconditions.checkArgument(Objects.nonNull(contentType), "短信内容类型不能为空");
        // contentType was checked non-null just above, so this unboxing cannot throw. Every value
        // other than 1, including unknown codes, requires a template id instead of text.
        if (contentType == 1) {
            Preconditions.checkArgument(StringUtils.isNotBlank(content), "短信内容不能为空");
        } else {
            Preconditions.checkArgument(StringUtils.isNotBlank(templateId), "短信模板不能为空");
        }
    }
}
