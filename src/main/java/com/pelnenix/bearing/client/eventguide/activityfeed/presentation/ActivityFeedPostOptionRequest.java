/*
 * Holds an id, a type string, an item that is either a FeedItem or a ShareComment, an optional
 * analytics context and a list of menu action names, and moves them through a Parcel. The type
 * decides both how the item is written and which class loader reads it back: a "typePost" request
 * round-trips a FeedItem, and any other type a ShareComment. The accessors branch on the item's
 * runtime class to give the actor or contact ident and oid, and return null for any other item.
 * Fields are written and read in one fixed order, after the base Request fields.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class ActivityFeedPostOptionRequest extends Request {


    private String id;
    private String type;
    private FlagIncludesYou flaggableItem;
    private TrackedParameterContext metricsContext;   //nullable
    /**
     * The public constructor does not set this list, so it stays null until setMenuActionsList is
     * called.
     */
    private List<String> menuActionsList;

    public static final Parcelable.Creator<ActivityFeedPostOptionRequest> CREATOR = new Parcelable.Creator<ActivityFeedPostOptionRequest>() {
        @Override
        public ActivityFeedPostOptionRequest createFromParcel(Parcel in) {
            return new ActivityFeedPostOptionRequest(in);
        }

        @Override
        public ActivityFeedPostOptionRequest[] newArray(int size) {
            return new ActivityFeedPostOptionRequest[size];
        }
    };

    /**
     * Leaves menuActionsList null; a null context is stored as is.
     */
    public ActivityFeedPostOptionRequest(String id, String type, FlagIncludesYou flaggableItem, TrackedParameterContext context){
        this.id = id;
        this.type = type;
        this.flaggableItem = flaggableItem;
        this.metricsContext = context;
    }

    private ActivityFeedPostOptionRequest(Parcel in) {
        super();
        readFromParcel(in);
    }

    protected void readFromParcel(Parcel in){

        super.readFromParcel(in);
        id = in.readString();
        type = in.readString();
        // The type read just before picks the class loader, matching the branch writeToParcel
        // took; for example, type "typePost" was written with getFeedItem() and is read with
        // FeedItem's loader.
        if ("typePost".equals(type)) {
            flaggableItem = (FlagIncludesYou) in.readParcelable(FeedItem.class.getClassLoader());
        } else {
            flaggableItem = (FlagIncludesYou) in.readParcelable(ShareComment.class.getClassLoader());
        }
        // A null context is written and read back as null.
        metricsContext = (TrackedParameterContext) in.readSerializable();
        menuActionsList = in.createStringArrayList();
    }

    public String getType(){
        return type;
    }

    public FeedItem getFeedItem(){
        if (flaggableItem instanceof FeedItem) {
            return (FeedItem) flaggableItem;
        }

        return null;
    }

    /**
     * Returns the oid of the FeedItem's object, or null when the item is a ShareComment or the
     * FeedItem has no object.
     */
    public String getFeedItemOid() {
        if (flaggableItem instanceof FeedItem) {
            FeedItem.FeedItemObject obj = ((FeedItem) flaggableItem).getObject();

            if (obj != null) {
                return obj.getOid();
            }
        }

        return null;
    }

    public ShareComment getShareComment(){
        if (flaggableItem instanceof ShareComment) {
            return (ShareComment) flaggableItem;
        }
        return null;
    }

    /**
     * Chooses by the item's class: a FeedItem gives its actor's ident (null if it has no actor), a
     * ShareComment gives its contact ident, and anything else gives null.
     */
    public String getActorIdent(){
        if(flaggableItem instanceof FeedItem){
            if(getFeedItem() == null)return null;
            FeedItem.Actor actor = getFeedItem().getActor();
            if(actor != null)
                return actor.getIdent();
        } else if (flaggableItem instanceof ShareComment) {
            if (getShareComment() == null) return null; //nullcheck
            return getShareComment().getContactIdent();
        }

        return null;
    }

    /**
     * Same branching as getActorIdent, but yields the oid of the actor or of the comment's
     * contact.
     */
    public String getMessageReceiverOid() {
        if(flaggableItem instanceof FeedItem){
            if(getFeedItem() == null)return null;
            FeedItem.Actor actor = getFeedItem().getActor();
            if(actor != null)
                return actor.getOid();
        } else if (flaggableItem instanceof ShareComment) {
            if (getShareComment() == null) return null; //nullcheck
            return getShareComment().getContactOid();
        }

        return null;
    }

    public FlagIncludesYou getFlaggableItem() {return flaggableItem; }

    public TrackedParameterContext getMetricsContext() {
        return metricsContext;
    }

    public List<String> getMenuActionsList() {
        return menuActionsList;
    }

    public void setMenuActionsList(List<String> menuActions) {
        this.menuActionsList = menuActions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Base fields go first because readFromParcel calls super.readFromParcel first; every
        // field after that must keep the same order in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(type);
        if ("typePost".equals(type)) {
            dest.writeParcelable(getFeedItem(), flags);
        } else {
            dest.writeParcelable(getShareComment(), flags);
        }
        dest.writeSerializable(metricsContext);
        // A null list is written as a marker that createStringArrayList reads back as null.
        dest.writeStringList(menuActionsList);
    }

    /**
     * The request callbacks do nothing for this request.
     */
    @Override
    public void onRequestSucceeded() {

    }

    @Override
    public void onRequestFailed() {

    }

    @Override
    public void onRequestCancelled() {

    }


}
