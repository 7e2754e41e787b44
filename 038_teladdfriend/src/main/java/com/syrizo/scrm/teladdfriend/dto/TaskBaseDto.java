/*
 * Holds only a task number, which identifies one task.
 */
package com.syrizo.scrm.teladdfriend.dto;

import lombok.Data;

@Data
public class TaskBaseDto {

    private String taskNum;
}
