package com.syrizo.scrm.dal.app.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Table(name = "app_bindings")
@Getter
@Setter
public class AppBindings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
