/*
 * Holds the display data for a contactable person's main detail section: name, initials, job
 * title, company, image URL, a warning text int, and several icon and button flags. Instances are
 * assembled through the nested Builder and can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the same fields in the same order. A
 * callback can be attached later with setCallback, but it is not written to the parcel, so an
 * instance recreated through CREATOR has no callback until one is set again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;

public class ContactablePersonDetailMainSection implements Parcelable {

    /**
     * Held only in memory and left out of writeToParcel, so it is lost when the object is
     * parceled.
     */
    private ContactablePersonDetailMainCallback callback;

    private String name;
    private String initials;
    private String jobTitle;
    private String company;
    private String imageUrl;
    private int warningTextRes;
    private boolean fillNoteButton;
    private boolean addMessagingIcon;
    private boolean fillMessagingIcon;
    private int contactButtonState;
    private boolean addMeetingIcon;

    /**
     * Collects values through chained setters that each return this. Any field left unset reaches
     * the built object as null, 0 or false, and each call to build makes a new section from the
     * builder's current values.
     */
    public static class Builder {

        private String name;
        private String initials;
        private String jobTitle;
        private String company;
        private String imageUrl;
        private int warningTextRes;
        private boolean fillNoteButton;
        private boolean addMessagingIcon;
        private boolean fillMessagingIcon;
        private int contactButtonState;
        private boolean addMeetingIcon;

        public ContactablePersonDetailMainSection build() {
            return new ContactablePersonDetailMainSection(this);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder initials(String initials) {
            this.initials = initials;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }

        public Builder company(String company) {
            this.company = company;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder warningTextRes(int warningTextRes) {
            this.warningTextRes = warningTextRes;
            return this;
        }

        public Builder fillNoteButton(boolean fillNoteButton) {
            this.fillNoteButton = fillNoteButton;
            return this;
        }

        public Builder addMessagingIcon(boolean addMessagingIcon) {
            this.addMessagingIcon = addMessagingIcon;
            return this;
        }

        public Builder contactButtonState(int contactButtonState) {
            this.contactButtonState = contactButtonState;
            return this;
        }

        public Builder addMeetingIcon(boolean addMeetingIcon) {
            this.addMeetingIcon = addMeetingIcon;
            return this;
        }
    }

    /**
     * Copies every builder field one to one, and all of them are strings or primitives, so later
     * builder calls do not affect this instance.
     */
    private ContactablePersonDetailMainSection(Builder builder) {
        name = builder.name;
        initials = builder.initials;
        jobTitle = builder.jobTitle;
        company = builder.company;
        imageUrl = builder.imageUrl;
        warningTextRes = builder.warningTextRes;
        fillNoteButton = builder.fillNoteButton;
        addMessagingIcon = builder.addMessagingIcon;
        fillMessagingIcon = builder.fillMessagingIcon;
        contactButtonState = builder.contactButtonState;
        addMeetingIcon = builder.addMeetingIcon;
    }

    public void setCallback(ContactablePersonDetailMainCallback callback) {
        this.callback = callback;
    }

    public ContactablePersonDetailMainCallback getCallback() {
        return this.callback;
    }

    public String getName() {
        return name;
    }

    public String getInitials() {
        return initials;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWarningTextRes() {
        return warningTextRes;
    }

    /**
     * fillNoteButton, fillMessagingIcon and contactButtonState are the only values with setters,
     * so they are the only ones that can change after construction. The rest are fixed by the
     * builder or the parcel.
     */
    public void setFillNoteButton(boolean fillNoteButton) {
        this.fillNoteButton = fillNoteButton;
    }

    public boolean shouldFillNoteButton() {
        return fillNoteButton;
    }

    public boolean shouldAddMessagingIcon() {
        return addMessagingIcon;
    }

    public void setFillMessagingIcon(boolean fillMessagingIcon) {
        this.fillMessagingIcon = fillMessagingIcon;
    }

    public boolean shouldFillMessagingIcon() {
        return fillMessagingIcon;
    }

    public int getContactButtonState() {
        return contactButtonState;
    }

    public void setContactButtonState(int contactButtonState) {
        this.contactButtonState = contactButtonState;
    }

    public boolean shouldAddMeetingIcon() {
        return addMeetingIcon;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: five strings, an int, three
     * flag bytes, an int, then one flag byte. Reordering either side would misalign every later
     * field, and any nonzero byte reads back as true.
     */
    public ContactablePersonDetailMainSection(Parcel in) {
        this.name = in.readString();
        this.initials = in.readString();
        this.jobTitle = in.readString();
        this.company = in.readString();
        this.imageUrl = in.readString();
        this.warningTextRes = in.readInt();
        this.fillNoteButton = in.readByte() != 0;
        this.addMessagingIcon = in.readByte() != 0;
        this.fillMessagingIcon = in.readByte() != 0;
        this.contactButtonState = in.readInt();
        this.addMeetingIcon = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.initials);
        dest.writeString(this.jobTitle);
        dest.writeString(this.company);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.warningTextRes);
        // Each boolean is stored as a single byte, 1 for true and 0 for false, matching the != 0
        // checks on read.
        dest.writeByte((byte) (this.fillNoteButton ? 1 : 0));
        dest.writeByte((byte) (this.addMessagingIcon ? 1 : 0));
        dest.writeByte((byte) (this.fillMessagingIcon ? 1 : 0));
        dest.writeInt(this.contactButtonState);
        dest.writeByte((byte) (this.addMeetingIcon ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract: createFromParcel delegates to the Parcel constructor,
     * and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<ContactablePersonDetailMainSection> CREATOR = new Creator<ContactablePersonDetailMainSection>() {
        @Override
        public ContactablePersonDetailMainSection createFromParcel(Parcel source) {
            return new ContactablePersonDetailMainSection(source);
        }

        @Override
        public ContactablePersonDetailMainSection[] newArray(int size) {
            return new ContactablePersonDetailMainSection[size];
        }
    };

}
