/*
 * Tracking keys for form elements such as mobile, name and sex, plus keys for the submitted value,
 * verification code, code and area id.
 */
package com.syrizo.scrm.common.constants;

public interface FormEleConstants {

    /**
     * mobile表单元素的跟踪key
     */
    String MOBILE_KEY = "mobile";
    /**
     * name表单元素的跟踪key
     */
    String NAME_KEY = "name";
    /**
     * sex表单元素的跟踪key
     */
    String SEX_KEY = "sex";

    String VERIFICATION_CODE_KEY = "verificationCode";

    String SUBMIT_VALUE_KEY = "val";

    String CODE_KEY = "code";

    String AREA_ID_KEY = "areaId";
}
