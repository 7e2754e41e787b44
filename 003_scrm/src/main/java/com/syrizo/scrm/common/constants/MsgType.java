/*
 * String type codes for messages: image, video, link, mini program, file, voice and planRoom.
 */
package com.syrizo.scrm.common.constants;

public interface MsgType {
    String IMAGE = "image";
    String VIDEO = "video";
    String LINK = "link";
    String MINI_PROGRAM = "miniprogram";
    String FILE = "file";
    String VOICE = "voice";
    String PLANROOM = "planRoom";
}
