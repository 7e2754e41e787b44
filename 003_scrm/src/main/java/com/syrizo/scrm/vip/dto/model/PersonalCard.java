/*
 * Serializable Lombok bean for a personal card: identity, avatar, nickname, corp ID and name, and
 * job.
 */
package com.syrizo.scrm.vip.dto.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PersonalCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private String weworkId;

    private String avatar;

    private String nickname;

    private String corpId;

    private String corpName;

    private String job;
}
