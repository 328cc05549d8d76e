/*
 * Checks the class picker opened from the ask screen. The picker lists two groups, and choosing
 * one closes it and shows that group's name on the ask screen. A second pick is added to the
 * earlier one, and the result comes back in list order.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.briretix.student.lib.activity.ask;
import com.briretix.student.lib.model.TeacherGroupEntity;

import org.junit.Test;

import java.util.List;

public class ChooseClassTest extends QaBase {
    @Test
    public void checkedGroupsGoBackInListOrder() {
        ask a = openAsk("stu1");
        RecyclerView rv = chooseClass(a);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("暑期英语提高班", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.class_name));
        choose(rv, 1);
        assertTrue(((Activity) rv.getContext()).isFinishing());
        assertEquals("暑期英语提高班", text(a.findViewById(android.R.id.content), R.id.tv_class_names));

        // opened again with classId [2]: group 2 is pre-checked, tapping group 1 adds it before it
        choose(chooseClass(a), 0);
        // The classInfo extra of the class_list_info broadcast carries the chosen groups, ordered
        // by list position rather than by tap order.
        List<?> chosen = (List<?>) last("class_list_info").getSerializableExtra("classInfo");
        assertEquals(1, ((TeacherGroupEntity) chosen.get(0)).getId());
        assertEquals(2, ((TeacherGroupEntity) chosen.get(1)).getId());
        assertEquals("三年级数学一班、暑期英语提高班", text(a.findViewById(android.R.id.content), R.id.tv_class_names));
    }
}
