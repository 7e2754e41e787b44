/*
 * Holds an mp3 URL and a silk URL; Lombok generates the accessors.
 */
package com.syrizo.scrm.material.dto.response;

import lombok.Data;

@Data
public class UploadVoiceFileResp {
    private String mp3Url;
    private String silkUrl;
}
