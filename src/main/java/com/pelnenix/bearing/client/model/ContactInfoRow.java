/*
 * Turns an IContactInfo model into an ordered list of typed rows (type code, title, detail) that
 * can travel in a Parcel. buildContactInfoData reads localized labels through the application
 * context and emits rows in a fixed order: address, phones, emails and then websites. When the
 * custom attendee fields feature is on and the model is a ContactablePerson, the custom fields of
 * type "address", "contact" and "web" are added right after the matching built-in group. Rows are
 * created through the private buildContactInfoRow helper and the Builder. The parcel constructor
 * and writeToParcel must keep the same field order: type, title, detail.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parcelable model of one row of contact info.
 */
public class ContactInfoRow implements Parcelable {
	/**
	 * Row type codes stored in type. SECTION_HEADING_NO_DIVIDER serves two purposes: a labelled
	 * heading that opens the email or website group, and a row with an empty title and null detail
	 * that closes it.
	 */
	private static final int SECTION_HEADING_NO_DIVIDER = 0;
	private static final int ADDRESS_ROW = 1;
	private static final int EMAIL_ROW = 2;
	private static final int PHONE_ROW = 3;
	private static final int WEBSITE_ROW = 4;
	private static final int CUSTOM_FIELD_ROW = 5;

	
    private int type;
    private String title;
    private String detail;

    /**
     * Reads type, title and detail in exactly the order writeToParcel writes them, so a change to
     * one method must be mirrored in the other.
     */
    public ContactInfoRow(Parcel parcel) {
        this.type = parcel.readInt();
        this.title = parcel.readString();
        this.detail = parcel.readString();
    }

    private ContactInfoRow(Builder builder) {
        this.type = builder.type;
        this.title = builder.title;
        this.detail = builder.detail;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Construct the list of ContactInfoRow for given model
     * @param model
     * @param resourceHelper
     * @return
     */
    public static List<ContactInfoRow> buildContactInfoData(IContactInfo model, LocalizationResIdHelper resourceHelper) {
		// With no context or no resources there is no way to look up labels, so an empty list is
		// returned; Collections.emptyList is unmodifiable, so callers must not add to the result.
		Context context = ApplicationDelegate.getContext();
		if (context == null || context.getResources() == null) {
			return Collections.emptyList();
		}

		Resources res = context.getResources();
		List<ContactInfoRow> contactInfoList = new ArrayList<ContactInfoRow>();

        /*
         * Address
         */
        String address = InformationFormatter.formatAddress(model);
        // True only when the feature is enabled and the model is a ContactablePerson. The cast
        // below depends on this, and customFieldsContactablePerson stays null unless the flag is
        // set.
        boolean isCustomFieldsEnabled = ApplicationSettings.isFeatureEnabled("custom_attendee_fields") && (model instanceof ContactablePerson);
        List<DetailCustomFieldModel> customFieldModels = new ArrayList<DetailCustomFieldModel>();
        ContactablePerson customFieldsContactablePerson = null;
        if (isCustomFieldsEnabled) {
            customFieldsContactablePerson = (ContactablePerson) model;
            // Custom fields are parsed from JSON only once here, then filtered by type three times
            // further down.
            customFieldModels = customFieldsContactablePerson.buildCustomFieldsModelList();
        }
        // The formatted address row comes first, ahead of any custom address fields.
        if (!TextUtils.isEmpty(address)) {
            contactInfoList.add(buildContactInfoRow(ADDRESS_ROW,
                    res.getString(resourceHelper.getStringResId(res, "detail_contact_info_address")),
                    address));
        }
        // Example: parsed models of types address, contact and web each land after their own
        // group, in that order: after the address row, after the email group and after the website
        // group.
        if (isCustomFieldsEnabled && !customFieldModels.isEmpty()) {
            List<DetailCustomFieldModel> addressFields = customFieldsContactablePerson.getCustomFieldsModelListByType(customFieldModels, "address");
            if (!addressFields.isEmpty()) {
                for (DetailCustomFieldModel addressField : addressFields) {
                    contactInfoList.add(buildContactInfoRow(ContactInfoRow.CUSTOM_FIELD_ROW, addressField.getTitle(), addressField.getText()));
                }
            }
        }

		/*
		 * Phone: work, mobile, and "other" labelled with its own type.
		 */
		String workPhone = model.getPhoneWork();
		if (!TextUtils.isEmpty(workPhone)) {
			contactInfoList.add(buildContactInfoRow(PHONE_ROW, res.getString(resourceHelper.getStringResId(res, "detail_contact_info_work")), workPhone));
		}

		String mobilePhone = model.getPhoneMobile();
		if (!TextUtils.isEmpty(mobilePhone)) {
			contactInfoList.add(buildContactInfoRow(PHONE_ROW, res.getString(resourceHelper.getStringResId(res, "detail_contact_info_mobile")), mobilePhone));
		}

		String otherPhone = model.getPhoneOther();
		if (!TextUtils.isEmpty(otherPhone)) {
			// This label is the model's own stored type string, not a localized resource, and it
			// may be null.
			String otherPhoneLabel = model.getPhoneOtherType();
			contactInfoList.add(buildContactInfoRow(PHONE_ROW, otherPhoneLabel,	otherPhone));
		}

		/*
		 * Emails - two fields
		 */
		String displayEmail = model.getEmail();
		String accountEmail = model.getEmail2();
		// The group is emitted if either email is non-empty. Example: a display email with an
		// empty account email gives three rows: heading, one EMAIL_ROW and the blank closing row.
		if (!TextUtils.isEmpty(displayEmail) || !TextUtils.isEmpty(accountEmail)) {
			// Heading rows carry only a title, so their detail is null.
			contactInfoList.add(buildContactInfoRow(SECTION_HEADING_NO_DIVIDER, res.getString(resourceHelper.getStringResId(res, "detail_contact_info_email")), null));
			if (!TextUtils.isEmpty(displayEmail)) {
				contactInfoList.add(buildContactInfoRow(EMAIL_ROW, null, displayEmail));
			}
			if (!TextUtils.isEmpty(accountEmail)) {
				contactInfoList.add(buildContactInfoRow(EMAIL_ROW, null, accountEmail));
			}
			// The closing row (empty title, null detail) marks the end of the email group.
			contactInfoList.add(buildContactInfoRow(SECTION_HEADING_NO_DIVIDER, "", null));
		}

        if (isCustomFieldsEnabled && !customFieldModels.isEmpty()) {
            List<DetailCustomFieldModel> contactFields = customFieldsContactablePerson.getCustomFieldsModelListByType(customFieldModels, "contact");
            if (!contactFields.isEmpty()) {
                for (DetailCustomFieldModel contactField : contactFields) {
                    contactInfoList.add(buildContactInfoRow(ContactInfoRow.CUSTOM_FIELD_ROW, contactField.getTitle(), contactField.getText()));
                }
            }
        }

        /*
         * Website - two fields
         */
        String website1 = model.getWebsite();
        String website2 = model.getWebsite2();
        // Built like the email group: a heading if either website is non-empty, one WEBSITE_ROW
        // per non-empty value, then a blank closing row.
        if (!TextUtils.isEmpty(website1) || !TextUtils.isEmpty(website2)) {
            contactInfoList.add(buildContactInfoRow(SECTION_HEADING_NO_DIVIDER, res.getString(resourceHelper.getStringResId(res, "detail_contact_info_websites")), null));
            if (!TextUtils.isEmpty(website1)) {
                contactInfoList.add(buildContactInfoRow(WEBSITE_ROW, null, website1));
            }
            if (!TextUtils.isEmpty(website2)) {
                contactInfoList.add(buildContactInfoRow(WEBSITE_ROW, null, website2));
            }
            contactInfoList.add(buildContactInfoRow(SECTION_HEADING_NO_DIVIDER, "", null));
        }

        if (isCustomFieldsEnabled && !customFieldModels.isEmpty()) {
            List<DetailCustomFieldModel> linkFields = customFieldsContactablePerson.getCustomFieldsModelListByType(customFieldModels, "web");
            if (!linkFields.isEmpty()) {
                for (DetailCustomFieldModel linkField : linkFields) {
                    contactInfoList.add(buildContactInfoRow(ContactInfoRow.CUSTOM_FIELD_ROW,
                            linkField.getTitle(),
                            linkField.getText()));
                }
            }
        }

        return contactInfoList;
    }

    /**
     * Every row in buildContactInfoData is created through this helper, so all rows pass through
     * the same Builder path.
     */
    private static ContactInfoRow buildContactInfoRow(int type, String title, String detail) {
        return new Builder()
            .type(type)
            .title(title)
            .detail(detail)
            .build();
    }

    /**
     * Unset fields keep Java defaults: type 0, which equals SECTION_HEADING_NO_DIVIDER, and a null
     * title and detail.
     */
    public static class Builder {
        private int type;
        private String title;
        private String detail;

        public ContactInfoRow build() {
            return new ContactInfoRow(this);
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }
    }


    @Override
    public int describeContents() {
        // Zero flags mean the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(detail);
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild rows and arrays of rows from a
     * Parcel.
     */
    public static final Parcelable.Creator<ContactInfoRow> CREATOR = new Creator<ContactInfoRow>() {

        @Override
        public ContactInfoRow[] newArray(int size) {
            return new ContactInfoRow[size];
        }

        @Override
        public ContactInfoRow createFromParcel(Parcel source) {
            return new ContactInfoRow(source);
        }
    };

}
