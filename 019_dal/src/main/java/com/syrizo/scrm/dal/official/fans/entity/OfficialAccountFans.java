package com.syrizo.scrm.dal.official.fans.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Table(name = "official_account_fans")
@Getter
@Setter
public class OfficialAccountFans {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
