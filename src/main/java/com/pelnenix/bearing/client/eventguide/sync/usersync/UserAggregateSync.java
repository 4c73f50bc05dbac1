/*
 * Downloads the signed-in user's aggregate of event records (bookmarks, schedule items, ratings,
 * notes, deletions and more) and merges it into the local event database. sync checks for
 * authentication and a selected event, then requests every change since the newest server-written
 * updated_at stored locally. It then parses the aggregate, caches the badge JSON, saves a
 * timestamp and broadcasts, and it may also fetch attendee attachments. Parsing deserializes each
 * array through AggregateDeserializer, skips arrays whose records are already stored unchanged,
 * and tracks which model classes changed; commitToDatabase then saves and deletes in one
 * transaction and notifies the content URIs of the changed tables. The static lastDownSync must be
 * refreshed by resetLastDownSyncDate, which building the URL does, before syncEmbeddedType stamps
 * records with it.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAggregateSync implements ISyncTask {

    private static final String TAG = "UserAggregateSync";
    /**
     * The caller shares this flag; interrupt() sets it, and checkInterrupt turns it into an
     * InterruptedException between aggregate keys.
     */
    private final AtomicBoolean interrupt;
    /**
     * Holds the model classes whose tables got inserts or updates during the current parse; it is
     * cleared at the start of each parse and read when notifications are sent after the commit.
     */
    private HashSet<Class> changedTableClasses = null;
    /**
     * This field is static, so every instance shares it; resetLastDownSyncDate sets it, and it is
     * both the since parameter and the lastSync stamp on saved records.
     */
    private static Date lastDownSync;
    /**
     * Built on first use; it maps each plural aggregate key to the singular key that wraps every
     * record in that array.
     */
    private HashMap<String, String> aggregateMap;

    public UserAggregateSync(AtomicBoolean interrupt){
        this.interrupt = interrupt;
    }

    @Override
    public void interrupt() {
        this.interrupt.set(true);
    }

    // this is visible for testing
    static String getUserAggregateSyncUrl()
    {
        // Re-reading the date from the database on every call keeps since in step with what has
        // actually been stored. Because resetLastDownSyncDate falls back to the epoch,
        // lastDownSync is non-null here and since is always added.
        resetLastDownSyncDate();
        CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);
        if( lastDownSync != null){
            uri.appendQueryParameter("since",
                    DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(lastDownSync));
        }
        return uri.toString();
    }

    private Map<String, String> getUserAggregateMapping() {
        if (aggregateMap == null) {
            aggregateMap = new HashMap<String, String >();
            aggregateMap.put("bookmarks", "bookmark");
            aggregateMap.put("photos", "photo");
            aggregateMap.put("checkins", "checkin");
            aggregateMap.put("ratings", "rating");
            aggregateMap.put("schedule_items", "schedule_item");
            aggregateMap.put("notes", "note");
            aggregateMap.put("deleted_items", "deleted_item");
            aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }

        return this.aggregateMap;
    }

    @Override
    public void sync() {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) {
        // A signed-out user still gets the done message, so whoever waits on replyTo is released
        // without any network call.
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG) );
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }

        if (Event.getSelectedEvent() == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }

        JSONObject result = null;
        try {
            // Blocks until the response arrives. A result that is not JSON skips all processing,
            // but the finally block still sends the done message.
            HttpResult httpResult = CompassHttpClient.getInstance().get(getUserAggregateSyncUrl(), null, null).waitForResponse();
            if (httpResult instanceof JsonHttpResult) {
                result = ((JsonHttpResult) httpResult).json;
                // The order matters: if parsing throws (no "aggregate" object, or an interrupt),
                // the badge, timestamp, broadcast and attachment fetch are all skipped.
                parseUserAggregate(result);
                parseUserBadge(result);
                CCSyncTimeStampStore.getInstance().saveUserAggregateSyncTimeStamp();
                broadcastUserAggregateSynced();
                // Attachments are fetched only when the selected event has an attendee attachments
                // endpoint configured.
                if (!TextUtils.isEmpty(Event.getSelectedEvent().getAttendeeAttachmentsApi())) {
                    AttendeeAttachmentService.fetchAttendeeAttachments(ApplicationDelegate.getContext(), Event.getSelectedEventOid());
                }
            }
        }catch (InterruptedException e){
            CCLogger.error(TAG, "sync", "Interrupted while waiting for response.", e);
        }catch (JSONException e) {
            CCLogger.error(TAG, "sync", "Error parsing response: " + result, e);
        }finally{
            // Runs on success, on failure and on interrupt, so the caller always learns that this
            // task is finished.
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    private void parseUserAggregate(final JSONObject jsonAggregate) throws InterruptedException, JSONException {
        // getJSONObject throws when "aggregate" is missing, and the JSONException ends the sync
        // through the catch in sync.
        JSONObject aggregates = jsonAggregate.getJSONObject("aggregate");
        // When every array is empty, nothing is reset or committed, and no change notifications go
        // out.
        if( isEmpty(aggregates)){
            return;
        }
        Iterator objectKeys = aggregates.keys();
        Set<SyncObject> syncModels = new HashSet<SyncObject>();
        // This stays null unless a "deleted_items" key is present; commitToDatabase treats null as
        // nothing to delete.
        Collection<SyncObject> deletedModels = null;
        resetChangedTableClasses();

        while(objectKeys.hasNext()){
            String pluralType = (String) objectKeys.next();
            try {
                JSONArray modelProps = aggregates.getJSONArray(pluralType);
                // Deletions are kept apart from the models to save because they are applied after
                // all saves, inside the same transaction.
                if(pluralType.equals("deleted_items")){
                    deletedModels = syncEmbeddedType(pluralType, modelProps);
                }
                else{
                    syncModels.addAll(syncEmbeddedType(pluralType, modelProps));
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "parseUserAggregate", String.format("Error [jsonResult=%s]. Error for key= %s, message = %s", jsonAggregate, pluralType, e.getLocalizedMessage()),e);
            }

            // Since the commit only happens after the loop, an interrupt here leaves the database
            // untouched by this parse.
            checkInterrupt();
        }
        commitToDatabase(syncModels, deletedModels);
    }


    private void broadcastUserAggregateSynced() {

        Intent resultIntent = new Intent("com.pelnenix.userAggregateSynced");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(resultIntent);
    }


    private void parseUserBadge(JSONObject jsonObject) {

        MyBadgeCache myBadgeCache = new MyBadgeCache();
        // The whole response is stored under the current user's ident and saved at once.
        myBadgeCache.add(User.getInstance().getIdent(), jsonObject).save();
    }

    private void addTableChanged(Class entityClassThatHasChanged) {

        getChangedTableClasses().add(entityClassThatHasChanged);

    }

    /**
     * Returns true when no key holds a non-empty array; keys with non-array values are ignored.
     * For example, {"notes":[],"photos":[]} counts as empty.
     */
    private boolean isEmpty(JSONObject jsonAggregate){
        Iterator keys = jsonAggregate.keys();
        while(keys.hasNext()){
            String keyName = (String) keys.next();
            JSONArray array = jsonAggregate.optJSONArray(keyName);
            if( array != null && array.length() > 0){
                return false;
            }
        }
        return true;
    }

    private String singularNameForPluralType( String pluralType )
    {
        // Returns null for any key that has no entry in the mapping.
        return getUserAggregateMapping().get(pluralType);
    }


    public void checkInterrupt() throws InterruptedException {
        if( interrupt.get() ){
            throw new InterruptedException();
        }
    }

    /**
     * Finds the newest updated_at among server-written rows across six tables. For example, if
     * bookmarks peak at 10:00 and ratings at 11:00, the result is 11:00.
     */
    static void resetLastDownSyncDate()
    {
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        String [] tables = {"bookmarks", "schedule_items", "compass_items", "ratings", "deleted_items", "schedule_item_invitees"};
        String [] resources = new String[tables.length];
        final String dummyResourceFormat = "SELECT max(updated_at) as updated_at FROM %s where updated_by = 'S'"; // 'S' means this resource is from the server.

        for(int i = 0; i < tables.length; i++){
            resources[i] =  String.format(dummyResourceFormat, tables[i]);
        }
        // The outer max collapses the per-table maxima into a single row.
        String query = "select max(updated_at) as updated_at from (" + TextUtils.join(" UNION ", resources) + ")";
        List<ContentValues> results = queryHelper.resultsForQuery(query);
        Date date = null;
        if(!results.isEmpty()){
            ContentValues result = results.get(0);
            String dateString = result.getAsString("updated_at");
            date = DateUtility.stringToDate(dateString);
        }
        // When there are no results, or the string yields no date, the epoch is used, so a first
        // sync asks for everything.
        lastDownSync = date != null ? date : new Date(0);
    }

    /**
     * Turns one aggregate array into the models to save, or into DeletedItems for "deleted_items",
     * and records the table as changed when any model survives filtering.
     */
    Collection<SyncObject> syncEmbeddedType(String pluralTableName, JSONArray embeddedObjectJsonArray){

        if(embeddedObjectJsonArray.length() == 0){
            // This set is immutable, but the caller only reads it through addAll.
            return Collections.emptySet();
        }

        Class embeddedClazz = EntityMetadata.modelClassForTableName(pluralTableName, false);
        if( embeddedClazz == null){
            // Table names that EntityMetadata does not know are stored as CompassItem.
            embeddedClazz = CompassItem.class;
        }
        Set<SyncObject> remoteModels = syncModelType(embeddedClazz, embeddedObjectJsonArray);
        if(pluralTableName.equals("deleted_items")){
            // Deletions are returned as they are, without duplicate filtering or stamping, because
            // they are applied and not saved.
            return remoteModels;
        }
        // If we plow ahead past this point, and we know we won't produce any inserts or updates, then we're wasting a lot of memory for nothing.
        if( findOrRemoveDuplicates(pluralTableName, embeddedObjectJsonArray,embeddedClazz) ){
            return Collections.emptySet();
        }
        // These are the oids from each record's singular wrapper, such as record.bookmark.oid;
        // records whose oid cannot be read are left out.
        List<String> updatedOids = oidsForResultSet(singularNameForPluralType(pluralTableName), embeddedObjectJsonArray);
        // LastUpdatePredicate, given the model class and the received oids, decides which
        // deserialized models are kept for saving.
        Collection<SyncObject> filtered = CollectionUtility.filter(remoteModels, new LastUpdatePredicate(embeddedClazz, updatedOids));
        for(SyncObject syncObject : filtered){
            // The "S" mark is what resetLastDownSyncDate filters on, so these rows move the next
            // since date forward.
            syncObject.setUpdatedBy("S");
            syncObject.setLastSync(lastDownSync);
            if(syncObject.getUpdatedAt() == null){
                // Records without updated_at take created_at, so they still count in the
                // max(updated_at) query.
                syncObject.setUpdatedAt(syncObject.getCreatedAt());
            }
        }
        // A table is marked changed only when at least one model will be written, which avoids
        // notifications after no-op syncs.
        if( !filtered.isEmpty() ) {
            addTableChanged(embeddedClazz);
        }
        return filtered;
    }

    /**
     * Deletes stale local duplicates of the received records and reports whether every received record
     * is already stored locally without changes.
     * @param pluralTableName
     * @param embeddedObjectJsonArray
     * @param embeddedClazz
     * @return true if all received records are unchanged duplicates
     */
    private boolean findOrRemoveDuplicates(String pluralTableName, JSONArray embeddedObjectJsonArray, Class embeddedClazz) {
        // A null array reports false, so the caller goes on and processes normally.
        if( embeddedObjectJsonArray == null ){
            return false;
        }

        // This is sloppy and inefficient, and should be better handled by querying for multiple objects at once, and re-using the query result set.
        int numberOfDuplicateRecords=0;
        for( int i = 0; i < embeddedObjectJsonArray.length(); i++){
            try {
                // Schedule items are matched by activity_oid. A local item for the same activity
                // but a different oid is deleted; one with the same oid counts only if sameAs
                // finds it identical. Items with a null activity_oid are never counted.
                if(pluralTableName.equals("schedule_items")){
                    final String ACTIVITY_OID = "activity_oid";
                    String singularName = singularNameForPluralType(pluralTableName);
                    JSONObject scheduleWithActivityOid = embeddedObjectJsonArray.getJSONObject(i).getJSONObject(singularName);
                    Object activityOid = scheduleWithActivityOid.get(ACTIVITY_OID);
                    if(!JSONObject.NULL.equals(activityOid)){
                        ScheduleItem existingActivityItemWithSameOid = MyScheduleHandler.findScheduleItemBySessionOid( (String) activityOid);
                        if( existingActivityItemWithSameOid != null){
                            ScheduleItem newItem = (ScheduleItem) AggregateDeserializer.fromJSON(ScheduleItem.class, embeddedObjectJsonArray.getJSONObject(i));
                            if(newItem != null){
                                String newItemOid = newItem.getOid();
                                if(!existingActivityItemWithSameOid.getOid().equals(newItemOid)){ // The schedule item oid doesn't match. Delete the local item.
                                    existingActivityItemWithSameOid.delete();
                                }else{
                                    if(existingActivityItemWithSameOid.sameAs(newItem)){
                                        numberOfDuplicateRecords++;
                                    }
                                }
                            }
                        }
                    }
                }
                else if(pluralTableName.equals("schedule_item_invitees")){

                    String singularName = singularNameForPluralType(pluralTableName);
                    JSONObject invitee = embeddedObjectJsonArray.getJSONObject(i);
                    JSONObject jsonScheduleItemInvitee = invitee.getJSONObject(singularName);
                    Object ident = jsonScheduleItemInvitee.get("ident");
                    Object oid = jsonScheduleItemInvitee.get("schedule_item_oid");

                    // Invitees are matched by schedule_item_oid and ident. Local rows whose oid
                    // differs from the received one are deleted, and a row with the same oid
                    // counts when the deserialized invite reports no change.
                    if(ident instanceof String && oid instanceof String){
                        List<ScheduleItemInvitee> siiList = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?" + " AND " + "ident = ?", new String[]{(String)oid, (String) ident} );
                        for (ScheduleItemInvitee sii : siiList) {
                            if(sii != null && !sii.getOid().equals(jsonScheduleItemInvitee.get("oid"))){
                                // The 'jsonscheduleItemInvitee' does not match local 'sii', so it is a duplicate localItem so delete it
                                sii.delete();
                            } else {
                                // The 'sii' found in local database has the same oid as 'jsonScheduleItemInvitee', so check 'hasChanged' flag
                                ScheduleItemInvitee invite = (ScheduleItemInvitee) AggregateDeserializer.fromJSON(ScheduleItemInvitee.class, embeddedObjectJsonArray.getJSONObject(i));
                                if(invite != null && !invite.hasChanged()){
                                    numberOfDuplicateRecords++;
                                }
                            }
                        }
                    }
                }
                else{
                    // For every other table, the record counts when its deserialized model reports
                    // no change.
                    SyncObject localItem = (SyncObject) AggregateDeserializer.fromJSON(embeddedClazz, embeddedObjectJsonArray.getJSONObject(i));
                    if(!localItem.hasChanged()){
                        numberOfDuplicateRecords++;
                    }
                }

            } catch (JSONException e) {
                CCLogger.error(TAG, "findOrRemoveDuplicates: failed to parse oid for index=" + i + " rows="+ embeddedObjectJsonArray );
            }
        }

        // Example: three records with all three counted returns true; two counted returns false.
        // Records that fail to parse are never counted, so a single malformed record forces false.
        return numberOfDuplicateRecords == embeddedObjectJsonArray.length();
    }

    /**
     * Deserializes every element of the array into a set of models; elements that are not JSON
     * objects are logged and skipped.
     */
    Set<SyncObject> syncModelType(Class<? extends SyncObject> clazz, JSONArray embeddedObjectJsonArray){

        Set<SyncObject> returnValues = new HashSet<SyncObject>();

        for(int i = 0; i < embeddedObjectJsonArray.length(); i++){
            try {
                JSONObject jsonObject = embeddedObjectJsonArray.getJSONObject(i);
                returnValues.add((SyncObject) AggregateDeserializer.fromJSON(clazz, jsonObject));
            } catch (JSONException e) {
                CCLogger.error(TAG,"syncModelType", "failed to get JSONObject", e );
            }
        }

        return returnValues;
    }


    /**
     * Created on first use so that callers never see null.
     */
    HashSet<Class> getChangedTableClasses() {
        if(changedTableClasses == null) changedTableClasses = new HashSet<Class>();
        return changedTableClasses;
    }
    void resetChangedTableClasses(){
        getChangedTableClasses().clear();
    }

    /**
     * Collects the oid from each record's wrapper object under jsonType; records that fail to
     * parse are logged and left out, so the list can be shorter than the array.
     */
    private List<String> oidsForResultSet(String jsonType, JSONArray models){
        List<String> oids = new ArrayList<String>(models.length());
        JSONObject dbModel;
        String oid;

        for(int i = 0; i < models.length(); i++){
            try {
                dbModel = models.getJSONObject(i).getJSONObject(jsonType);
                oid = (String) dbModel.get("oid");
                oids.add(oid);
            }catch(JSONException e){
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index=" + i + " rows="+ models );
            }
        }
        return oids;
    }

    /**
     * Saves the received models, then applies the deletions, all in one EVENT transaction; the
     * first save that throws makes the transaction callback return false and skips every remaining
     * save and deletion.
     */
    private boolean commitToDatabase(final Collection<SyncObject> objectsToSave, final Collection<SyncObject> objectsToDelete) {
        final Event event = Event.getSelectedEvent();
        DatabaseQueryHelper dbh = StorageManager.getInstance().getDatabaseQueryHelper();
        boolean success = dbh.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {

            @Override
            public boolean runWithDb(SQLiteDatabaseHolder sqLiteDatabaseHolder) {

                if( objectsToSave != null && !objectsToSave.isEmpty() ) {
                    for (SyncObject syncModel : objectsToSave ) {
                        try {
                            syncModel.save();
                        } catch (Exception e) {
                            CCLogger.error(TAG,"run","failed in commitToDatabase.  syncObject=" + syncModel,e );
                            return false;
                        }
                        // Yielding between rows lets other database users proceed during a long
                        // sync.
                        sqLiteDatabaseHolder.yieldIfContendedSafely();
                    }
                }
                if( objectsToDelete != null && !objectsToDelete.isEmpty() ) {
                    Set<String> affectedTables = new HashSet<String>();

                    for (SyncObject syncModel : objectsToDelete ) {
                        // The cast relies on "deleted_items" deserializing to DeletedItem in
                        // syncEmbeddedType.
                        DeletedItem deletedItem = (DeletedItem) syncModel;
                        // Collecting table names in a set means each affected table is notified
                        // once, however many rows were deleted from it.
                        affectedTables.add( deletedItem.getEntityTableName());
                        deletedItem.deleteLocalItem();
                        sqLiteDatabaseHolder.yieldIfContendedSafely();
                    }
                    // Deletion notifications are built from the event oid, so they are sent only
                    // when the selected event has one.
                    if( event != null && !TextUtils.isEmpty(event.getOid()) ) {
                        for( String tableName : affectedTables ) {
                            EventContentProvider.notifyForTableDeletion(tableName, event.getOid(), ApplicationDelegate.getContext().getContentResolver());
                        }
                    }
                    return true;
                }

                return true;
            }
        });
        if (event == null) return success;
        // Change notifications are sent after the transaction whatever its outcome, as long as an
        // event is selected.
        notifyUriForTablesChanged(event);
        return success;
    }

    /**
     * Notifies the entity URIs for schedule items and invitees, then the list URIs that depend on
     * them. For example, a change only to Bookmark notifies just the activity-tracks list, while a
     * ScheduleItem change notifies its entity URI, my-schedule and activity-tracks.
     */
    private void notifyUriForTablesChanged(final Event event) {
        if (getChangedTableClasses() == null || getChangedTableClasses().isEmpty()) return;
        ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
        Uri entityUri = null;
        Iterator<Class> iterator = getChangedTableClasses().iterator();
        while (iterator.hasNext()) {
            Class nextClass = iterator.next();
            if (nextClass.equals(ScheduleItem.class)) {
                entityUri = EventContentProvider.buildEntityUri(event, "schedule-items").build();
            } else if (nextClass.equals(ScheduleItemInvitee.class)) {
                entityUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
            }

            if (entityUri != null) {
                cr.notifyChange(entityUri, null);
            }
        }
        // The my-schedule list is built from schedule items and their invitees, so a change to
        // either refreshes it.
        if (getChangedTableClasses().contains(ScheduleItem.class) || getChangedTableClasses().contains(ScheduleItemInvitee.class)) {
            Uri listUri = EventContentProvider.buildListUri(event, "my-schedule").build();
            cr.notifyChange(listUri, null);
        }
        // Activity-tracks depends on schedule items and bookmarks, so a change to either refreshes
        // it.
        if (getChangedTableClasses().contains(ScheduleItem.class) || getChangedTableClasses().contains(Bookmark.class)) {
            Uri listUri = EventContentProvider.buildListUri(event, "activity-tracks").build();
            cr.notifyChange(listUri, null);
        }
    }

}
