/*
 * Request to add a notice. Lombok generates the accessors and both constructors. Call validate
 * before use: it checks type, receiver and send time, and leaves the other fields unchecked.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.NoticeType;
import com.syrizo.scrm.common.service.dto.req.notice.NoticeExtendParam;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AddNoticeReq implements Serializable {

    private static final long serialVersionUID = 1981083965739839376L;

    //业务id
    private Long bizId;

    //1 短信通知，2邮件通知 3银行短信通知
    private Integer type;

    //节点id
    private Long nodeId;

    //接收用户id 如果是短信通知 传userId 如果是邮件通知传employeeId
    private Long receiveUserId;

    //消息内容
    private String message;

    //消息发送时间
    private Date noticeTime;

    //客户手机号
    private String customerNum;

    private NoticeExtendParam noticeExtendParam;

    public void validate(){
        // This passes only when NoticeType.getByType finds a match, so an unknown type code is
        // rejected too. Each failed check throws IllegalArgumentException with its message.
        Preconditions.checkArgument(NoticeType.getByType(type) != null, "type 不能为空");
        Preconditions.checkArgument(receiveUserId != null, "receiveUserId不能为空");
        Preconditions.checkArgument(noticeTime != null, "noticeTime不能为空");
    }

}
