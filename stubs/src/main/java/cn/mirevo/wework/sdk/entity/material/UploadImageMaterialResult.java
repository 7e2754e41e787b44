/* Stand-in for the WeChat Work SDK (outside code): the answer of media/uploadimg (an image kept for good, by URL). */
package cn.mirevo.wework.sdk.entity.material;

import lombok.Data;

@Data
public class UploadImageMaterialResult {
    private String url;
}
