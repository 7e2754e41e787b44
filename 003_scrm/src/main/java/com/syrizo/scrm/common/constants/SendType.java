/*
 * Integer codes for how a message was sent: manual 0, automatic 1, sidebar 2.
 */
package com.syrizo.scrm.common.constants;

public interface SendType {

    /**人工发送*/
    int SEND_BY_MANUAL = 0;
    /**自动发送*/
    int SEND_BY_AUTO = 1;
    /**侧边栏发送*/
    int SEND_BY_WEWORK_SIEDBAR = 2;
}
