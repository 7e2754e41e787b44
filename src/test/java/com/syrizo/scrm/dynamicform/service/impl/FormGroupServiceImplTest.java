/*
 * Exercises the form group service as the business and user logged in by FormTestSupport: listing,
 * adding, renaming and deleting groups, and the cases each call rejects. Names are always checked
 * in list order, with the default group ahead of any added group. The second test releases a form
 * into an added group so that deleting it is refused. Failed adds, renames and deletes are
 * expected to leave the group list as it was.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dynamicform.dto.FormGroupDto;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** The form groups: a default group made on the first list, names unique in the business, groups with forms kept. */
@SpringBootTest(classes = Main.class)
class FormGroupServiceImplTest extends FormTestSupport {

    @Test
    void theDefaultGroupComesFirstAndAGroupIsAddedRenamedAndDeleted() {
        assertEquals(Arrays.asList("默认分组"), names());
        groupService.add(group(null, "活动"));
        assertEquals(Arrays.asList("默认分组", "活动"), names());
        // Listing with the name "活" returns "活动", so the name acts as a partial match; get(0)
        // relies on that group being the only match.
        FormGroupDto added = groupService.list(group(null, "活")).get(0);
        // Type 0 marks a group the user made (defaultGroup() picks type 1), and enableDel 1 says
        // it may still be deleted.
        assertEquals(0, (int) added.getType());
        assertEquals(1, (int) added.getEnableDel());

        // A rename keeps the id, so the group keeps its place after the default group.
        groupService.mod(group(added.getId(), "促销"));
        assertEquals(Arrays.asList("默认分组", "促销"), names());
        groupService.del(group(added.getId(), null));
        assertEquals(Arrays.asList("默认分组"), names());
    }

    @Test
    void theDefaultGroupAndAGroupWithAFormStayAndNamesAreUniqueAndShort() {
        String def = defaultGroup();
        // The default group is refused with a BusinessException, while a group holding a form is
        // refused below with IllegalArgumentException; each assertThrows needs its own type.
        assertThrows(BusinessException.class, () -> groupService.del(group(def, null)));
        groupService.add(group(null, "活动"));
        String used = groupService.list(group(null, "活动")).get(0).getId();
        String form = formService.add(formDto("报名", ele("name", "姓名", 1, 0)));
        // Releasing a form into the group is what turns its enableDel to 0 on the next list.
        formService.release(releaseDto(form, used));
        assertEquals(0, (int) groupService.list(group(null, "活动")).get(0).getEnableDel());
        assertThrows(IllegalArgumentException.class, () -> groupService.del(group(used, null)));

        // A duplicate of an existing name is refused, as is the 11-character name on the next
        // line.
        assertThrows(IllegalArgumentException.class, () -> groupService.add(group(null, "默认分组")));
        assertThrows(IllegalArgumentException.class, () -> groupService.add(group(null, "一二三四五六七八九十一")));
        assertThrows(IllegalArgumentException.class, () -> groupService.mod(group(used, "默认分组")));
        // Renaming a group to its own current name passes, so the uniqueness check leaves out the
        // group itself.
        groupService.mod(group(used, "活动"));
        // The uid suffix makes an id that matches no group, which gives a BusinessException rather
        // than an argument error.
        assertThrows(BusinessException.class, () -> groupService.mod(group("nope" + uid(), "新")));
        assertEquals(Arrays.asList("默认分组", "活动"), names());
    }

    /**
     * Fields passed as null stay unset, so a delete carries only an id and a list filters only by
     * name.
     */
    static FormGroupDto group(String id, String name) {
        FormGroupDto dto = new FormGroupDto();
        dto.setId(id);
        dto.setName(name);
        return dto;
    }

    List<String> names() {
        // An empty dto sets no name filter, so every group of the business is listed.
        return groupService.list(new FormGroupDto()).stream().map(FormGroupDto::getName).collect(Collectors.toList());
    }
}
