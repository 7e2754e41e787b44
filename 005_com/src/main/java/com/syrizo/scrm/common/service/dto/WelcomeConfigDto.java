/*
 * Serializable pairing of a state with the FriendWelcomeDto text and attachments to send.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 按二维码state设置的欢迎语
 */
@Data
public class WelcomeConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String state;

    private FriendWelcomeDto friendWelcome;
}
