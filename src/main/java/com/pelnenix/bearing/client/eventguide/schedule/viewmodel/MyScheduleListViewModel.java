package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;

/**
 * The user's schedule for a day: the sessions added and the user's own items and appointments, without the
 * appointments the user declined.
 */
public class MyScheduleListViewModel extends BaseScheduleListViewModel {

    @Override
    protected String getListName() {
        return "my-schedule";
    }

    @Override
    protected void buildCriteria(ScheduleCriteriaHelper.Builder builder) {
        String ident = User.getInstance().getIdent();
        builder.ignoreState(ScheduleItemInvitee.State.DECLINED)
                .onlyLoggedInUser(ident != null ? ident : "");
    }
}
