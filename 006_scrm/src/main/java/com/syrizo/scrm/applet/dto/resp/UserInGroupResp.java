/*
 * A user's group status: room name, owner, a status code and its description.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class UserInGroupResp {
    private String roomName;
    private String roomOwner;
    private Integer status;
    private String statusDesc;
}
