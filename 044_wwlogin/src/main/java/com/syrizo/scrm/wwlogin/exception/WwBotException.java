/*
 * Wraps an ErrorResult as an unchecked exception with a readable message. The constructor copies
 * the error code, picks the display text through getMessage(ErrorResult), and stores the formatted
 * message that the getMessage override returns.
 */
package com.syrizo.scrm.wwlogin.exception;

import com.syrizo.scrm.wwlogin.dto.resp.ErrorResult;

import org.apache.commons.lang3.StringUtils;

public class WwBotException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorResult err;
    private Integer errCode;
    private String errMsg;

    public WwBotException(ErrorResult err) {
        this.err = err;
        this.errCode = err.getErrCode();
        this.errMsg = getMessage(err);
        // For example, code 5 with text x gives "error(5):x".
        this.message = String.format("error(%d):%s", this.errCode, this.errMsg);
    }

    public ErrorResult getErrorResult() {
        return this.err;
    }

    public Integer getErrCode() {
        return this.errCode;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    /**
     * A non-blank human message wins. Otherwise, for code -3, a missing etype gives the
     * login-expired text and etype otherLogin gives the logged-in-elsewhere text. Any other case
     * keeps the raw message.
     */
    private static String getMessage(ErrorResult err) {
        String msg = err.getMessage();
        if (StringUtils.isNotBlank(err.getHumanMessage())) {
            msg = err.getHumanMessage();
        } else if (err.getErrCode() == -3) {
            if (err.getEtype() != null) {
                if ("otherLogin".equals(err.getEtype()))
                    msg = "您已经在其他地方登录";
            } else {
                msg = "登录已过期，请重新登录";
            }
        }
        return msg;
    }

    private String message;

    /**
     * Returns the formatted field, because the constructor passes no message to the superclass.
     */
    @Override
    public String getMessage() {
        return this.message;
    }
}
