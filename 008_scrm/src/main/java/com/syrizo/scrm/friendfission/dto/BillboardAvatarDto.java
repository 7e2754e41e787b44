/*
 * Holds a poster avatar setting and validates it; checkParams throws IllegalArgumentException
 * carrying the Chinese message of the first failed check.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;
import lombok.Data;

@Data
public class BillboardAvatarDto {

    /**是否使用客户头像：0=不使用、1=使用*/
    private Integer enable;
    /**使用此形状：0=方形、1=圆形*/
    private Integer isRound;
    /**坐标*/
    private Integer x;
    /**坐标*/
    private Integer y;
    /**坐标*/
    private Integer w;
    /**坐标*/
    private Integer h;

    public void checkParams(){
        Preconditions.checkArgument(enable != null && (enable == 0 || enable == 1), "海报头像开关配置参数错误");
        Preconditions.checkArgument(isRound != null && (isRound == 0 || isRound == 1), "海报头像形状配置参数错误");
        // Position and size are checked only when the avatar is on, so with enable 0 they may stay
        // null; zero passes, so a 0x0 box at the origin is accepted.
        if(enable == 1){
            Preconditions.checkArgument(x != null && x >= 0, "海报头像坐标参数不对");
            Preconditions.checkArgument(y != null && y >= 0, "海报头像坐标参数不对");
            Preconditions.checkArgument(w != null && w >= 0, "海报头像坐标参数不对");
            Preconditions.checkArgument(h != null && h >= 0, "海报头像坐标参数不对");
        }
    }

}
