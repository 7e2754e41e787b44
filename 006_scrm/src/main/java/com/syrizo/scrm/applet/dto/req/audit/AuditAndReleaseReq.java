/*
 * Carries audit feedback text, proof images, a template id, the requesting user and the applet
 * appId, checked by validate.
 */
package com.syrizo.scrm.applet.dto.req.audit;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AuditAndReleaseReq {
    //反馈人对审核结果的描述信息
    private String feedbackInfo;
    //反馈凭证图片，不能超过5张
    private List<String> feedbackStuff;
    //模板id
    private String templateId;
    //请求用户
    private CurrentUserInfo userInfo;
    //小程序appId
    private String appId;

    /**
     * Throws IllegalArgumentException for more than five images or a blank appId; a null or empty
     * image list passes.
     */
    public void validate(){
        if (CollectionUtils.isNotEmpty(feedbackStuff)){
            Preconditions.checkArgument(feedbackStuff.size() <= 5, "反馈截图不能超过5张");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
    }
}
