/*
 * Position and size of the QR code drawn on a poster, with checkParams rejecting missing or
 * out-of-range values.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 海报上二维码的位置和大小
 */
@Data
public class BillboardQrcodeDto {
    /**坐标*/
    private Integer x;
    /**坐标*/
    private Integer y;
    /**宽*/
    private Integer w;
    /**高*/
    private Integer h;

    public void checkParams() {
        // x and y may be 0 (the top-left edge), while w and h must be at least 1; a null value
        // fails the same check.
        Preconditions.checkArgument(x != null && x >= 0, "海报二维码坐标参数不对");
        Preconditions.checkArgument(y != null && y >= 0, "海报二维码坐标参数不对");
        Preconditions.checkArgument(w != null && w > 0, "海报二维码大小参数不对");
        Preconditions.checkArgument(h != null && h > 0, "海报二维码大小参数不对");
    }
}
