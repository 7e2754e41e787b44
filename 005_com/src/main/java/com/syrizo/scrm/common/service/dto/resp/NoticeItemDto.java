/*
 * Serializable notification entry holding an identifier, type, message text, notice and creation
 * times, a handled flag, the related customer and mobile, and extended parameters. Lombok
 * generates accessors and both constructors, and the all-args constructor follows field order.
 */
package com.syrizo.scrm.common.service.dto.resp;

import com.syrizo.scrm.common.service.dto.req.notice.NoticeExtendParam;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

/**
 * 通知
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NoticeItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String num;

    private Integer type;

    private String message;

    private Date noticeTime;

    private Date createTime;

    private Integer haveDeal;

    private String customerNum;

    private String mobile;

    private NoticeExtendParam param;
}
