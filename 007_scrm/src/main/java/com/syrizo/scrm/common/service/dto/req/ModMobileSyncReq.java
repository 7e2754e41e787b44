/*
 * Holds a corp id, a contact id and the mobile numbers to sync, unvalidated.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ModMobileSyncReq implements Serializable {

    private String corpId;

    private String contactId;

    private List<String> mobiles;

}
