/* Stand-in for the link service's push requests (outside code): messages (and a chat room notice) a member's phone sends to one target in one go, tied to a group send task and detail. */
package cn.mirevo.link.service.push.request;

import cn.mirevo.link.common_dto.dto.BaseRequest;
import cn.mirevo.link.common_dto.enums.LinkOpType;
import java.util.Date;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class BatchPushMessageReq extends BaseRequest {
    private Long bizId;
    private String corpId;
    /** The sending member's phone client (its digit id). */
    private String weworkId;
    /** 0 to a contact, 1 to a chat room. */
    private Integer type;
    private String targetId;
    private List<BaseSendReq> list;
    /** A chat room notice to publish first; null for none. */
    private String notice;
    private Integer opPlatform;
    /** Whether the phone client runs it under the back end's control (queued, cancellable). */
    private boolean control;
    private Date sendDate;
    private LinkOpType taskType;
    private Long taskId;
    private Long detailId;
    /** Not sent after this time. */
    private Date deadline;
}
