/*
 * Holds a poster nickname text setting of font size, RGB colour and position; checkParams throws
 * IllegalArgumentException on the first bad value.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;
import lombok.Data;

@Data
public class BillboardNameDto {

    /**是否使用客户昵称：0=不使用、1=使用*/
    private Integer enable;
    /**要使用的字体大小*/
    private Integer fontSize;
    /**红色*/
    private Integer red;
    /**绿色*/
    private Integer green;
    /**蓝色*/
    private Integer blue;
    /**坐标*/
    private Integer x;
    /**坐标*/
    private Integer y;

    public void checkParams(){
        Preconditions.checkArgument(enable != null && (enable == 0 || enable == 1), "海报用户昵称开关配置参数错误");
        // With enable 0 none of these fields are checked and may be null; colour parts only need
        // to be 0 or more, while font size must be at least 1.
        if(enable == 1){
            Preconditions.checkArgument(x != null && x >= 0, "海报用户昵称坐标参数不对");
            Preconditions.checkArgument(y != null && y >= 0, "海报用户昵称坐标参数不对");
            Preconditions.checkArgument(fontSize != null && fontSize > 0, "海报字体大小参数不对");
            Preconditions.checkArgument(red != null && red >= 0, "海报字体颜色参数不对");
            Preconditions.checkArgument(green != null && green >= 0, "海报字体颜色参数不对");
            Preconditions.checkArgument(blue != null && blue >= 0, "海报字体颜色参数不对");
        }
    }

}
