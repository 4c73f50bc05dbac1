/*
 * Keeps two lists of photo assets, one created by planners and one by users, plus flags recording
 * whether each list has been supplied. Each setter replaces its list and marks it loaded.
 * getAllSortedPhotos merges both lists into a fresh list ordered newest first. The lists and flags
 * survive parceling, but the session callback does not and must be set again after recreation.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DetailPhotosModel implements Parcelable {

    /**
     * These start empty rather than null so the Parcel constructor can fill them with
     * readTypedList, and so counts work before any setter runs.
     */
    private List<Asset> plannerCreatedPhotos = new ArrayList<>();
    private List<Asset> userCreatedPhotos = new ArrayList<>();
    private boolean userPhotosLoaded = false;
    private boolean plannerPhotosLoaded = false;
    private SessionDetailMainCallback callback;

    public DetailPhotosModel() {
    }

    /**
     * Reads the planner list, the user list, the planner flag and then the user flag, which is the
     * order writeToParcel uses.
     */
    protected DetailPhotosModel(Parcel in) {
        in.readTypedList(plannerCreatedPhotos, Asset.CREATOR);
        in.readTypedList(userCreatedPhotos, Asset.CREATOR);
        plannerPhotosLoaded = in.readByte() != 0;
        userPhotosLoaded = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(plannerCreatedPhotos);
        dest.writeTypedList(userCreatedPhotos);
        dest.writeByte((byte) (plannerPhotosLoaded ? 1 : 0));
        dest.writeByte((byte) (userPhotosLoaded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DetailPhotosModel> CREATOR = new Creator<DetailPhotosModel>() {
        @Override
        public DetailPhotosModel createFromParcel(Parcel in) {
            return new DetailPhotosModel(in);
        }

        @Override
        public DetailPhotosModel[] newArray(int size) {
            return new DetailPhotosModel[size];
        }
    };

    public int plannerPhotosCount() {
        return this.plannerCreatedPhotos.size();
    }

    /**
     * Builds a new list, so sorting never reorders the stored lists. Example: a planner photo
     * dated day 1, a user photo dated day 3 and a photo with no date sort as undated, day 3, day
     * 1. Collections.sort is stable, so photos with equal dates keep planner-before-user order.
     */
    public List<Asset> getAllSortedPhotos() {
        ArrayList<Asset> allPhotos = new ArrayList<>();
        if (plannerCreatedPhotos != null) {
            allPhotos.addAll(plannerCreatedPhotos);
        }

        if (userCreatedPhotos != null) {
            allPhotos.addAll(userCreatedPhotos);
        }

        Collections.sort(allPhotos, new Comparator<Asset>() {
            @Override
            public int compare(Asset lhs, Asset rhs) {
                return compareByDate(lhs.getCreatedAt(), rhs.getCreatedAt());
            }
        });

        return allPhotos;
    }

    /**
     * Sums both list sizes and treats a null list as 0; for example, 2 planner and 3 user photos
     * give 5.
     */
    public int getAllPhotosCount() {
        return ((plannerCreatedPhotos != null) ? plannerCreatedPhotos.size() : 0) +
               ((userCreatedPhotos != null) ? userCreatedPhotos.size() : 0);
    }

    /**
     *  Custom comparator made just for the purpose of sorting the entire list of photos:
     *      see: getAllSortedPhotos() in this class
     *  putting all the elements with the same date in the same position
     */
    private int compareByDate(Date lhs, Date rhs) {
        // Sorts in descending order. A positive result puts lhs after rhs, so an earlier date
        // follows a later one. A null date ranks before any real date, and two nulls or equal
        // dates return 0.
        if (lhs != null) {
            if (rhs == null || lhs.before(rhs)) {
                return 1;
            } else if (lhs.equals(rhs)) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (rhs == null) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    public boolean isPlannerPhotosLoaded() {
        return plannerPhotosLoaded;
    }

    public boolean isUserPhotosLoaded() {
        return userPhotosLoaded;
    }

    /**
     * Stores the given list itself rather than a copy, and marks planner photos as loaded even
     * when the list is empty.
     */
    public void setPlannerCreatedPhotos(List<Asset> plannerCreatedPhotos) {
        this.plannerCreatedPhotos = plannerCreatedPhotos;
        this.plannerPhotosLoaded = true;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return callback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        this.callback = callback;
    }

    /**
     * Stores the given list itself and marks user photos as loaded, so an empty list still counts
     * as loaded.
     */
    public void setUserCreatedPhotos(List<Asset> userCreatedPhotos) {
        this.userCreatedPhotos = userCreatedPhotos;
        this.userPhotosLoaded = true;
    }

    /**
     * Empties the stored list in place, which also empties the list object passed earlier to
     * setUserCreatedPhotos. It then resets the flag so user photos count as not yet loaded.
     */
    public void clearUserCreatedPhotos() {
        userCreatedPhotos.clear();
        userPhotosLoaded = false;
    }

}
