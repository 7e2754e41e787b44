/*
 * Mutable bean recording one friend addition by a WeWork account, with value equality over all
 * seven fields.
 */
package com.syrizo.scrm.vip.dto.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class AddFriendRecord {

    private String weworkId;
    private String friendWechatId;
    private Date addFriendTime;
    /**
     * Boxed types here may stay null when unset.
     */
    private Integer addType;
    private Long customerId;
    private String requestId;
    private String message;

}
