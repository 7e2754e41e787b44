package com.syrizo.scrm.common.enums;

/**
 * 请求来源（请求头 req-source）
 */
public enum ReqSource {
    /**
     * The only constant; it carries no code, just its name.
     */
    APP
}
