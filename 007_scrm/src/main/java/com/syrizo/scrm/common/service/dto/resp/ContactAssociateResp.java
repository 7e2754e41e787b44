/*
 * Bundles one contact's details with its associated rooms and users, so they are returned together
 * in one response.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ContactAssociateResp implements Serializable {

    private WeworkContactResp contactResp;

    private List<WeworkRoomAssociateDto> weworkRooms;

    private List<WeworkUserAssociateDto> weworkUsers;
}
