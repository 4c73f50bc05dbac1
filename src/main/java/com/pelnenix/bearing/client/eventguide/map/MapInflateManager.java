package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Management for starting and stopping the background threads to download, and inflate image maps.
 * Observes the map table, and if there is a change to the map records, updateMaps() is invoked,
 * and background process to sync and update tiles is launched
 */
public class MapInflateManager implements CCMapConstants {

    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static MapInflateManager instance;
    WeakReference<ISuccessFailure> delegateRef;
    WeakReference<Context> contextRef;
    /**
     * Currently running task to download and inflate maps, if null, then no task running
     * */
    protected MapThread task;

    private MapInflateManager() {
    }

    public static MapInflateManager getInstance() {
        if (instance == null) {
            instance = new MapInflateManager();
        }
        return instance;
    }

    public static MapInflateManager getInstance(Context context) {
        getInstance().setContext(context);
        return instance;
    }

    Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    public void setContext(Context context) {
        if(getContext() != null && getContext() != context){
            unregisterContentObserver();
        }
        contextRef = new WeakReference<Context>(context);
        registerContentObserver();
    }

    protected void setDelegate(ISuccessFailure delegate) {
        delegateRef = new WeakReference<ISuccessFailure>(delegate);
    }

    protected MapThread getTask() {
        if (task == null) {
            task = new MapThread(this,getContext(),handler);
        }
        return task;
    }

    /**
     * Queries map object from local database, see which maps need to be updated.  If any need to be updated, download and inflate.
     */
    public void updateMaps() {
        // First check if we have anything to do...
        if (Event.getSelectedEvent() == null) {
            return;
        }
        List<Map> maps = SyncObject.allObjectsOfClass(Map.class);
        if (maps.isEmpty()) {
            return;
        }

        List<Map> mapsNotDownloaded = new ArrayList<Map>();
        Event event = ActiveEventHelper.getActiveEvent(getContext());
        if (event != null) {
            for (Map m : maps) {
                if (!Map.MapType.GEO.equals(m.getType())) {
                    // Make sure tiles have not already been downloaded, only care about the image maps
                    if (!ImageMapHelper.tilesExistLocallyForMap(m, event.getOid())) {
                        mapsNotDownloaded.add(m);
                    }
                }
            }

            if (mapsNotDownloaded.size() > 0) {
                // Mark the maps of this event as not ready
                PreferencesHelper.setBooleanPreferenceForEvent(event.getOid(), PreferencesHelper.MAPS_READY, false);

                loadMaps();
            }
        }
    }

    /**
     * Observe changes to the map table
     */
    private void registerContentObserver() {
        // make sure we have an event id
        Event event = Event.getSelectedEvent();
        if (event == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - no event selected");
            return;
        }

        if(getContext() == null){
            return;
        }
        // notifyForDescendents, true -> means any descendents of this uri will trigger this OnChangeListener
        Uri uri = EventContentProvider.buildEntityUri(event, "maps").build();
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            try {
                getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "registerContentObserver", "Unable to register content observer.", e);
            }
        } else {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri = " + uri);
        }
    }

    private void unregisterContentObserver(){
        if(getContext() == null){
            return;
        }
        getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg == null){
                return;
            }
            // 1 = task finished, 2 = task cancelled
            if(1 == (Integer)msg.obj) {
                CCLogger.verbose(TAG, "handleMessage: ", "map finished");
                task = null;
            } else if(2 == (Integer)msg.obj){
                CCLogger.verbose(TAG, "handleMessage: ", "map failed");
                task = null;
            }
        }
    };

    private final ContentObserver contentObserver = new ContentObserver(handler) {

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateMaps();
        }
    };

    /**
     * Is there a map task running?
     * @return boolean value, whether a map task is running
     */
    public boolean isWorking(){
        return task != null;
    }

    /**
     * Start background process to download and inflate maps
     */
    public void startMapUnpack() {
        if (!isWorking()) {
            loadMaps();
        } else {
            CCLogger.warn(TAG,"startMapUnpack already working");
        }
    }

    /**
     * Load a single map -- use in two cases
     * 1.  No map task running, start a task for this map
     * 2.  Another map task running that is not updating this map, cancel it and start a new task
     * @param map The map to load
     * @param delegate ISuccessFailure delegate to notify caller of map download/inflate
     */
    public void loadSingleMap(Map map,ISuccessFailure delegate){
        if(map == null){
            return;
        }
        setDelegate(delegate);
        if(task != null && !isUpdating(map)){
            // A task is currently updating some maps, but not this particular one, so cancel it
            CCLogger.warn(TAG, "loadSingleMap: interrupting running map task.");
            task.cancel();
            task = null;
        }
        if(task == null) {
            getTask().singleMap = map;
            task.start();
        }
    }

    /**
     * background process to download and inflate map tiles
     */
    private void loadMaps(){
        if(task == null) {
            task = getTask();
            task.start();
        }
    }

    /**
     * Given a map, is a download/unzip task already operating on this map?
     * @param map Map under question
     * @return boolean whether map is being downloaded/inflated by background process
     */
    public boolean isUpdating(Map map) {
        if(task == null) {
            return false;
        }
        List<Map> list = task.getMapsToDownload();
        if(list != null && list.contains(map)){
            return true;
        }
        return false;
    }

    /**
     * Call this if we should stop whatever thread is running, irrespective of its operation.
     */
    public void stop() {
        if(isWorking()) {
            if(task.isAlive()) {
                task.cancel();
            }
            task = null;
        }
    }

    /**
     * Get all image maps for event
     * @param eventOid The selected event
     * @return List of all image maps for the event
     */
    protected List<Map> getAllImageMaps(String eventOid) {
        DBContext.EventDb eventDb = new DBContext.EventDb(eventOid);
        String criteria = String.format("%s = ?", "map_type");
        String[] args = new String[] {Map.MapType.IMAGE.toString()};
        return SyncObject.findByCriteria(false, Map.class, eventDb, criteria, args, null, null);
    }

    /**
     * Check if map has multiple folders for an event
     * @param map Map to check
     * @return boolean, whether cleaning up needs to occur or not
     */
    protected boolean mapsNeedCleanup(Map map, File mapFolder) {
        String[] filesInFolder = mapFolder.list();
        if(filesInFolder == null) {
            return false;
        }
        if(filesInFolder.length > 1) {
            return true;
        } else if(filesInFolder.length == 1) {
            return !map.getTileFolderName().equals(filesInFolder[0]);
        }
        return false;
    }

    /**
     * Compare timestamps of two maps to see if the first one is newer
     * @param testFolder timestamp of test folder, in string form, number of millis from epoch
     * @param compareMap map to test folder against
     * @return true, if testFolder cast to a long is later than map.getTileFolderName() cast to a long, else, return false.
     */
    protected boolean folderIsNewer(String testFolder, Map compareMap) {
        Date folderDate;
        try {
            folderDate = new Date(Long.valueOf(testFolder));
        } catch (NumberFormatException e) {
            CCLogger.error(TAG, "folderIsNewer",
                    String.format("Error [testFolder=%s, compareMap=%s]. Error message = %s", testFolder, compareMap.getTileFolderName(), e.getLocalizedMessage()), e);
            return false;
        }
        Date compareDate = new Date(Long.valueOf(compareMap.getTileFolderName()));
        return folderDate.after(compareDate);
    }
}
