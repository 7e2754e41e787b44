package com.syrizo.scrm.common.enums;

/**
 * Lowercase constants make name() and valueOf() use these exact lowercase strings; valueOf throws
 * on anything else, so callers wanting unknown must catch that themselves.
 */
public enum MeetingOpType {
    // 操作如下:
    // 1)create:新建会议时,指定mid; 2)update:修改会议时,指定mid; 3)delete:删除会议,根据mid删除
    create,update, delete,unknown

}
