/*
 * Holds one scheduled appointment with its requesters and attendees. It is built either through
 * the nested Builder or rebuilt from a Parcel, and it writes itself back to a Parcel in the same
 * field order it reads. Both constructors end by finding the current user's own entry, looking
 * first among attendees and then among requesters, so getSelf depends on the lists being filled
 * before that lookup. A static helper turns an attendee count, the requester flag, the mandatory
 * flag and a state into one of the integer hint codes.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Appointment implements Parcelable {
    private String oid;
    private String name;
    private String location;
    private String description;
    private String note;
    private String appointmentType;
    private boolean isEditable;
    private boolean isMandatory;

    private Date appointmentStartDateTime;
    private Date appointmentEndDateTime;

    private List<AppointmentAttendee> requesters = new ArrayList<>();
    private List<AppointmentAttendee> attendees = new ArrayList<>();

    /**
     * Set once per constructor by assignSelf and stays null when no entry in either list is marked
     * as self; it is not recomputed if the lists returned by the getters are changed later.
     */
    private AppointmentAttendee self;

    /**
     * Public and observable so bound views can follow the state; it holds null when no state was
     * given or the parceled value was empty.
     */
    public ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    /**
     * Must read in exactly the order writeToParcel writes: six strings, two flag bytes, two
     * serialized dates, the state string, then requesters and attendees.
     */
    public Appointment(Parcel in) {
        oid = in.readString();
        name = in.readString();
        location = in.readString();
        description = in.readString();
        note = in.readString();
        appointmentType = in.readString();
        isEditable = in.readByte() != 0;
        isMandatory = in.readByte() != 0;
        appointmentStartDateTime = (Date) in.readSerializable();
        appointmentEndDateTime = (Date) in.readSerializable();

        // An empty string stands for no state, because writeToParcel writes "" when the state is
        // null; any other text goes through State.from.
        String nullable = in.readString();
        if (!TextUtils.isEmpty(nullable)) {
            appointmentState.set(ScheduleItemInvitee.State.from(nullable));
        }

        // readTypedList fills lists that already exist, which is why both fields are initialised
        // where they are declared.
        in.readTypedList(requesters, AppointmentAttendee.CREATOR);
        in.readTypedList(attendees, AppointmentAttendee.CREATOR);

        // Runs last because it searches the two lists just read.
        assignSelf();
    }

    private Appointment(Builder builder) {
        oid = builder.oid;
        name = builder.name;
        location = builder.location;
        description = builder.description;
        note = builder.note;
        appointmentType = builder.appointmentType;
        appointmentStartDateTime = builder.appointmentStartDateTime;
        appointmentEndDateTime = builder.appointmentEndDateTime;
        isEditable = builder.isEditable;
        isMandatory = builder.isMandatory;
        appointmentState.set(builder.appointmentState);

        // A null list from the builder leaves the empty list in place; otherwise the elements are
        // copied in, so later additions to the builder's list do not reach this appointment.
        if (builder.requesters != null) {
            this.requesters.addAll(builder.requesters);
        }

        if (builder.attendees != null) {
            this.attendees.addAll(builder.attendees);
        }

        assignSelf();
    }

    /**
     * Returns the first entry whose isSelf is true, or null for an empty list or when none
     * matches.
     */
    private AppointmentAttendee findSelfIn(List<AppointmentAttendee> list) {
        for (AppointmentAttendee attendee : list) {
            if (attendee.isSelf()) {
                return attendee;
            }
        }

        return null;
    }

    /**
     * An attendee entry wins over a requester entry when both are marked as self.
     */
    private void assignSelf() {
        self = findSelfIn(attendees);

        if (self == null) {
            self = findSelfIn(requesters);
        }
    }

    /**
     * Searches the requesters again on each call instead of using self, so it is true even when
     * self was taken from the attendees.
     */
    public boolean isSelfRequester() {
        return findSelfIn(requesters) != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(oid);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(note);
        dest.writeString(appointmentType);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (isMandatory ? 1 : 0));
        dest.writeSerializable(appointmentStartDateTime);
        dest.writeSerializable(appointmentEndDateTime);
        // A null state is written as an empty string, which the Parcel constructor reads back as
        // no state.
        if (appointmentState.get() != null) {
            dest.writeString(appointmentState.get().value());
        } else {
            dest.writeString("");
        }
        dest.writeTypedList(requesters);
        dest.writeTypedList(attendees);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public String getAppointmentType() {
        return appointmentType;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public Date getAppointmentStartDateTime() {
        return appointmentStartDateTime;
    }

    public Date getAppointmentEndDateTime() {
        return appointmentEndDateTime;
    }

    public List<AppointmentAttendee> getRequesters() {
        return requesters;
    }

    public List<AppointmentAttendee> getAttendees() {
        return attendees;
    }

    public AppointmentAttendee getSelf() {
        return self;
    }

    /**
     * The checks run in order. With 0 attendees and isSelfRequester true the result is
     * PENDING_REQUEST (2), and with 3 attendees and the same flag it is REQUESTED (1). A
     * non-requester on a non-mandatory appointment gets PENDING (3), BOOKED (4) or DECLINED (5)
     * for those states, while a mandatory appointment or any other state yields HIDDEN (0).
     */
    public static int getAppointmentStatusHint(int attendeeCount, boolean isSelfRequester, boolean isMandatory,
            ScheduleItemInvitee.State appointmentState) {

        if(attendeeCount == 0 && isSelfRequester) {
            return Hint.PENDING_REQUEST;
        }

        if(isSelfRequester) {
           return Hint.REQUESTED;
        }

        if(!isMandatory){
            switch (appointmentState) {
                case PENDING:
                    return Hint.PENDING;

                case ACCEPTED:
                    return Hint.BOOKED;

                case DECLINED:
                    return Hint.DECLINED;

                default:
                    break;
            }
        }

        return Hint.HIDDEN;
    }

    /**
     * Annotation type used only to hold the integer codes returned by getAppointmentStatusHint.
     */
    private @interface Hint {
        int HIDDEN = 0;
        int REQUESTED = 1;
        int PENDING_REQUEST = 2;
        int PENDING = 3;
        int BOOKED = 4;
        int DECLINED = 5;

    }

    public static class Builder {
        private String oid;
        private String name;
        private String location;
        private String description;
        private String note;
        private Date appointmentStartDateTime;
        private Date appointmentEndDateTime;
        private ScheduleItemInvitee.State appointmentState;
        /**
         * Package-visible, and false unless editable or mandatory is called.
         */
        boolean isEditable;
        boolean isMandatory;
        private List<AppointmentAttendee> requesters;
        private List<AppointmentAttendee> attendees;
        private String appointmentType;

        /**
         * Fields left unset stay null, and null lists become empty lists in the appointment.
         */
        public Appointment build() {
            return new Appointment(this);
        }

        public Builder(String oid) {
            this.oid = oid;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder appointmentStartDateTime(Date appointmentStartDateTime) {
            this.appointmentStartDateTime = appointmentStartDateTime;
            return this;
        }

        public Builder appointmentEndDateTime(Date appointmentEndDateTime) {
            this.appointmentEndDateTime = appointmentEndDateTime;
            return this;
        }

        public Builder editable(boolean editable) {
            isEditable = editable;
            return this;
        }

        public Builder mandatory(boolean mandatory) {
            isMandatory = mandatory;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State appointmentState) {
            this.appointmentState = appointmentState;
            return this;
        }

        public Builder appointmentRequesters(List<AppointmentAttendee> requesters) {
            this.requesters = requesters;
            return this;
        }

        public Builder appointmentAttendees(List<AppointmentAttendee> attendees) {
            this.attendees = attendees;
            return this;
        }

        public Builder appointmentType(String appointmentType) {
            this.appointmentType = appointmentType;
            return this;
        }
    }
}
