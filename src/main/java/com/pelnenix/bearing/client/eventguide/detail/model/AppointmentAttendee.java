/*
 * Describes one person on an appointment: display fields, a per-person state and a flag marking
 * the current user. It is built through the nested Builder or restored from a Parcel in the same
 * order writeToParcel writes, and getTitleAndCompany joins title and company for display.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

public class AppointmentAttendee implements Parcelable {
    private String avatarUrl;
    private String name;
    private String initials;
    private String detailUrl;
    private String title;
    private String company;
    private boolean isSelf;

    public ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    /**
     * Reads title, company and detailUrl in that order, matching writeToParcel rather than the
     * field declaration order; an empty state string leaves the state unset.
     */
    protected AppointmentAttendee(Parcel in) {
        avatarUrl = in.readString();
        name = in.readString();
        initials = in.readString();
        title = in.readString();
        company = in.readString();
        detailUrl = in.readString();

        String nullable = in.readString();
        if (!TextUtils.isEmpty(nullable)) {
            appointmentState.set(ScheduleItemInvitee.State.from(nullable));
        }

        // The self flag comes last, as a byte where any non-zero value means true.
        isSelf = in.readByte() != 0;
    }

    /**
     * Copies the builder's values as they are, so a builder with nothing set gives all-null
     * strings, no state and isSelf false.
     */
    public AppointmentAttendee(Builder builder) {
        this.avatarUrl = builder.avatarUrl;
        this.name = builder.name;
        this.initials = builder.initials;
        this.title = builder.title;
        this.company = builder.company;
        this.detailUrl = builder.detailUrl;
        this.appointmentState.set(builder.appointmentState);
        this.isSelf = builder.isSelf;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(avatarUrl);
        dest.writeString(name);
        dest.writeString(initials);
        dest.writeString(title);
        dest.writeString(company);
        dest.writeString(detailUrl);

        // A null state is sent as an empty string so the reading constructor can tell it apart
        // from a real value.
        if (appointmentState.get() != null) {
            dest.writeString(appointmentState.get().value());
        } else {
            dest.writeString("");
        }

        dest.writeByte((byte) (isSelf ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppointmentAttendee> CREATOR = new Creator<AppointmentAttendee>() {
        @Override
        public AppointmentAttendee createFromParcel(Parcel in) {
            return new AppointmentAttendee(in);
        }

        @Override
        public AppointmentAttendee[] newArray(int size) {
            return new AppointmentAttendee[size];
        }
    };

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getInitials() {
        return initials;
    }

    /**
     * Skips null or empty parts and adds the comma only when both are present: title "Chair" with
     * company "Board" gives "Chair, Board", only company "Board" gives "Board", and neither gives
     * an empty string, never null.
     */
    public String getTitleAndCompany() {
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(title)) {
            builder.append(title);
        }

        if (!TextUtils.isEmpty(company)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            builder.append(company);
        }

        return builder.toString();
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    /**
     * Appointment.assignSelf reads this flag to pick the current user's entry.
     */
    public boolean isSelf() {
        return isSelf;
    }

    public static class Builder {
        private String avatarUrl;
        private String detailUrl;
        private String name;
        private String initials;
        private String title;
        private String company;
        private ScheduleItemInvitee.State appointmentState;
        private boolean isSelf;

        public AppointmentAttendee build() {
            return new AppointmentAttendee(this);
        }

        public Builder avatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder initials(String initials) {
            this.initials = initials;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder company(String company) {
            this.company = company;
            return this;
        }

        public Builder detailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State state) {
            this.appointmentState = state;
            return this;
        }

        public Builder isSelf(boolean isSelf) {
            this.isSelf = isSelf;
            return this;
        }
    }
}
