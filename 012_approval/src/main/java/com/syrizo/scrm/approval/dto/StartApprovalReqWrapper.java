/*
 * Carries the data needed to start an approval and, in setAndValidate, checks the required fields
 * and parses the stored form template JSON into its controls. It then pairs each control with a
 * submitted Content by the control's first title text. Each matched content takes the control's
 * type, require flag and id, then validates itself.
 */
package com.syrizo.scrm.approval.dto;

import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TemplateProperty;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.YnEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc:发起审批
 **/
@Data
public class StartApprovalReqWrapper implements Serializable {

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 流程模板id
     */
    private String templateId;

    /**
     * 流程创建者
     */
    private String creatorUserId;

    /**
     * 节点审批人
     */
    private Set<String> nodeApprover;

    /**
     * 抄送人
     */
    private List<String> notifyer;

    /**
     * 填报内容
     */
    private List<Content> contents;

    /**
     * 流程模板信息（注意：涉及到此调用方法，不允许透出响应给前端，以保证字段准确性）
     * 必要字段： control require id
     */
    private String formTemplate;

    /**
     * Each checkArgument throws IllegalArgumentException with its message on failure, so the first
     * failed check stops the method before any content is touched.
     */
    public void setAndValidate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(templateId), "流程模板id 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(formTemplate), "流程模板信息不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(creatorUserId), "流程创建者不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(nodeApprover), "流程审批人不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contents), "审批内容不能为空");
        // 设置字段值
        TemplateDetailResp detailResp = JSON.parseObject(this.formTemplate, TemplateDetailResp.class);
        // Guards the parse result before its template content and controls are read.
        Preconditions.checkArgument(Objects.nonNull(detailResp), "流程模板信息解析错误");
        List<Control> controls = detailResp.getTemplateContent().getControls();
        // Keys contents by name to match control titles; Collectors.toMap throws
        // IllegalStateException when two contents share a name, so submitted names must be unique.
        Map<String, Content> flowValueMap = this.contents.stream().collect(Collectors.toMap(Content::getName, Function.identity()));
        for (Control control: controls) {
            TemplateProperty property = control.getProperty();
            // Only the first title entry serves as the match key.
            String text = property.getTitle().get(0).getText();
            Content content = flowValueMap.get(text);
            // 必填字段，校验不通过
            if (YnEnum.YES.getValue().equals(property.getRequire())) {
                Preconditions.checkArgument(Objects.nonNull(content), text + "为必填字段,不能为空");
            }
            // Contents whose name matches no control title stay as submitted. Matched ones have
            // control, require and id overwritten with the template's values before their own
            // validate runs.
            if (Objects.nonNull(content)) {
                // 设置流程控件
                content.setControl(property.getControl());
                content.setRequire(property.getRequire());
                content.setId(property.getId());
                // 校验流程字段
                content.validate();
            }
        }
    }
}
