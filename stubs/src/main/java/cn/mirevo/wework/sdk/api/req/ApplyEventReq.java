/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's oa/applyevent. */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class ApplyEventReq {
    @JsonProperty("creator_userid")
    private String creatorUserId;
    @JsonProperty("template_id")
    private String templateId;
    /** 1: the approvers set on the template; 0: those in nodeApprover. */
    @JsonProperty("use_template_approver")
    private Integer useTemplateApprover;
    /** The approval nodes, in order. */
    @JsonProperty("approver")
    private List<NodeApprover> nodeApprover;
    /** Member ids told of the approval. */
    @JsonProperty("notifyer")
    private List<String> notifyer;
    /** 1: told when it is submitted; 2: when it is decided; 3: both. */
    @JsonProperty("notify_type")
    private Integer notifyType;
    @JsonProperty("apply_data")
    private ApplyData applyData;
}
