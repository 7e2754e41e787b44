/*
 * Serializable Lombok data holder pairing a task number string with a count of unread tasks.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class ExportResp implements Serializable {

    private static final long serialVersionUID = -230870548995593438L;
    private String taskNum;
    private Long unReadTaskCount;

}
