package com.syrizo.scrm.dal.quickreply.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Table(name = "person_quick_reply_org")
@Getter
@Setter
public class PersonQuickReplyOrg {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
