/*
 * Sidebar operations on one customer: list the contact's other owning members, copy the caller's
 * data on it to one member, and message chosen members.
 */
package com.syrizo.scrm.sidebarsharecustomer.service;

import com.syrizo.scrm.lockcustomer.dto.NoticeSalesReq;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;

import java.util.List;

public interface SidebarShareCustomerService {


    List<WeworkUserDto> queryContactOwnerWeworkUser(String contactId);


    void shareContact(String contactId, String weworkUserNum);


    void noticeSales(NoticeSalesReq req);
}
