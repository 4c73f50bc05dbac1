package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A session as a row of a detail page: the sessions a person presents at, the subsessions of a session and the
 * sessions related to it (sharing one of its tags), each with its time and its presenters' names.
 */
public class SessionRow implements Parcelable {

    public enum SessionType { PRESENTING, SUBSESSION, RELATED }

    private String oid;
    private String name;
    private String presenterList;
    private Date startDatetime;
    private Date endDatetime;

    public SessionRow(Session session) {
        oid = session.getOid();
        name = session.getName();
        startDatetime = session.getStartDatetime();
        endDatetime = session.getEndDatetime();
        List<String> names = new ArrayList<>();
        for (Presenter presenter : Presenter.getPresentersForActivityWithRelatedItems(oid)) {
            if (!TextUtils.isEmpty(presenter.getDisplayName())) {
                names.add(presenter.getDisplayName());
            }
        }
        presenterList = TextUtils.join(", ", names);
    }

    /**
     * @param type which sessions: those the person presents at, the session's subsessions or its related sessions
     * @param oid  the person's or the session's oid
     * @return the rows of those sessions, by start time
     */
    public static List<SessionRow> getSessions(SessionType type, String oid) {
        List<SessionRow> rows = new ArrayList<>();
        if (TextUtils.isEmpty(oid)) {
            return rows;
        }
        String criteria;
        switch (type) {
            case PRESENTING:
                criteria = "oid IN (SELECT activity_oid FROM presenters WHERE person_oid = ?)";
                break;
            case SUBSESSION:
                criteria = "parent_session_oid = ?";
                break;
            default:
                criteria = "oid IN (SELECT t2.entity_record_oid FROM taggings t1 JOIN taggings t2 ON t1.tag_oid = t2.tag_oid"
                        + " WHERE t1.entity_table_name = 'activities' AND t2.entity_table_name = 'activities'"
                        + " AND t1.entity_record_oid = ?1 AND t2.entity_record_oid != ?1)";
                break;
        }
        for (Session session : SyncObject.findByCriteria(Session.class, criteria, new String[]{oid}, "start_datetime")) {
            rows.add(new SessionRow(session));
        }
        return rows;
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getPresenterList() {
        return presenterList;
    }

    public Date getStartDatetime() {
        return startDatetime;
    }

    public Date getEndDatetime() {
        return endDatetime;
    }

    protected SessionRow(Parcel in) {
        oid = in.readString();
        name = in.readString();
        presenterList = in.readString();
        long start = in.readLong();
        long end = in.readLong();
        startDatetime = start < 0 ? null : new Date(start);
        endDatetime = end < 0 ? null : new Date(end);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(oid);
        dest.writeString(name);
        dest.writeString(presenterList);
        dest.writeLong(startDatetime != null ? startDatetime.getTime() : -1);
        dest.writeLong(endDatetime != null ? endDatetime.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SessionRow> CREATOR = new Creator<SessionRow>() {
        @Override
        public SessionRow createFromParcel(Parcel source) {
            return new SessionRow(source);
        }

        @Override
        public SessionRow[] newArray(int size) {
            return new SessionRow[size];
        }
    };
}
