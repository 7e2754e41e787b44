/*
 * Response bean pairing a flag, a code and free-form fastjson data with a typed account
 * configuration; Lombok supplies accessors and both constructors.
 */
package com.syrizo.scrm.common.service.dto.resp.call;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AppConfigRespDto implements Serializable {

    private Integer isOpen;

    private String code;

    /**
     * A JSONObject accepts any keys, so its contents go unchecked here, unlike configJson.
     */
    private JSONObject exten;

    private CallAccountConfigRespDto configJson;
}
