/*
 * Jackson-mapped reply that carries only the student_code key, as a String.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class BaijiacloudStudentCodeResponse {

    @JsonProperty("student_code")
    private String studentCode;
}
