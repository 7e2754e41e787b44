/*
 * T fixes the payload type that data is deserialized into.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import lombok.Data;

/**
 * 企业微信管理后台接口的返回：成功时为data，失败时为result
 */
@Data
public class WwResult<T> {

	private ErrorResult result;

	private T data;

}
