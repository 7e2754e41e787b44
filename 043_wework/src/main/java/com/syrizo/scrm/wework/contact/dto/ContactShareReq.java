/*
 * Pairs a contact id with a user id, neither of which is checked here.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

@Data
public class ContactShareReq {

    private String contactId;

    private String weworkUserId;
}
