/*
 * Authorization flag; Lombok names its accessors isAuth() and setAuth().
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AppletIsAuthResp {

    private boolean isAuth;

}
