/*
 * An empty class with no @Data, so it has no fields or accessors.
 */
package com.syrizo.scrm.meeting.dto.reponse;

public class BaijiacloudUpdateRoomResponse {
}
