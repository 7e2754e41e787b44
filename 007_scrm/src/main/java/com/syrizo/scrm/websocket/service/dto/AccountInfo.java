/*
 * Pairs a WeChat account with its online flag; the generated all-args constructor takes them in
 * that order.
 */
package com.syrizo.scrm.websocket.service.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 微信号及其在线状态
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccountInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String account;
    private boolean online;
}
