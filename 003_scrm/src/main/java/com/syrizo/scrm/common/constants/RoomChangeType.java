/*
 * String codes for group chat changes: member added or removed, and owner, name or notice changed.
 */
package com.syrizo.scrm.common.constants;

public interface RoomChangeType {
    String ADD_MEMBER = "add_member";
    String DEL_MEMBER = "del_member";
    String CHANGE_OWNER = "change_owner";
    String CHANGE_NAME = "change_name";
    String CHANGE_NOTICE = "change_notice";
}
