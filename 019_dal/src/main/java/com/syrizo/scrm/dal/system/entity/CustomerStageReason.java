package com.syrizo.scrm.dal.system.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Table(name = "customer_stage_reason")
@Getter
@Setter
public class CustomerStageReason {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
