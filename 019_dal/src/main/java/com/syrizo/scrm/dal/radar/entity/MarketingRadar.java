package com.syrizo.scrm.dal.radar.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Table(name = "marketing_radar")
@Getter
@Setter
public class MarketingRadar {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
