/*
 * Declares a deprecated contract that creates from a CreateReq, returning a String, and lists
 * parties and members.
 */
package com.syrizo.scrm.wwlogin.service;

import com.syrizo.scrm.wwlogin.dto.req.CreateReq;
import com.syrizo.scrm.wwlogin.dto.resp.Member;
import com.syrizo.scrm.wwlogin.dto.resp.Party;

import java.util.List;

@Deprecated
public interface WwbotService {
    String create(CreateReq req);

    List<Party> party();

    List<Member> member();

}
