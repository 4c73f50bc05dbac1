package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO that represents an up sync request for a model item.  This
 * class can construct itself based on a JSON object that was built from a
 * QueuedShareItem object.  It can also pull an up syncable object
 * locally from the app using the oid and table name and return a SyncObject.
 */
public class QueuedShareItem {

    /**
     * The method is saved by name and read back with valueOf. Renaming a constant breaks the
     * parsing of items already saved.
     */
    public enum Method {PUT, POST, GET, DELETE}

    // A SyncObject OID corresponding to a single object in that SyncObject's table
    // except in the case of DELETE, where it's the oid of a deleted item that can't be guaranteed to be corresponded
    // to an object in the actual table.
    private String _oid;
    // The name of a SyncObject table
    private String _tableName;
    private String _url;
    private Method _method;
    private Date _updatedAt;

    private static final String TAG = QueuedShareItem.class.getSimpleName();

    /**
     * Initializer that does not source an object from the db
     */
    public QueuedShareItem(Method method, String url) {
        _url = url;
        _method = method;
        // Defaults to the creation time. fromJson replaces it with the saved value.
        _updatedAt = new Date(); // current time
    }

    /**
     * Initializer that can source the object from the db
     */
    public QueuedShareItem(Method method, String url, SyncObject syncObject) {
        this(method, url);
        _oid = syncObject.getOid();
        // The table name comes from the runtime class of the object, not the declared type.
        _tableName = EntityMetadata.tableNameForClass(syncObject.getClass());
    }

    /**
     * Initialize method used when we want to retrieve a pre existing upsync request that is somehow backed up
     *
     * @param tableName - The name of the SyncObject table
     * @param oid       - The reference id of the object in the table of interest (tablename)
     */
    public QueuedShareItem(Method method, String url, String oid, String tableName) {
        this(method, url);
        _oid = oid;
        _tableName = tableName;
    }


    public Date getUpdatedAt() {
        return _updatedAt;
    }

    public String getOid() {
        return _oid;
    }

    public String getTableName() {
        return _tableName;
    }

    public Method getMethod() {
        return _method;
    }

    public String getUrl() {
        return _url;
    }

    private void setDate(Date updatedAt) {
        _updatedAt = updatedAt;
    }

    public void setUpdateDateToCurrentDate() {
        _updatedAt = new Date(); // current time
    }


    /**
     * This function parses the table name to create the SyncObject subclass name and looks up the SyncObject
     * with this item's oid.  It should be noted, that the returned value is dependant on the DB from which
     * this was called.  If object that this item corresponds to was saved to local storage and a DB switch has occurred
     * then there is a possibility for an error.
     *
     * @return the SyncObject found by _tableName + _oid, or null if the class can't be resolved
     */
    public SyncObject getItem() {
        // get model class name
        Class syncObjectClass;
        String formattedClassName = JSONStringUtility.stringToClassName(EntityMetadata.modelClassNameForTableName(this.getTableName()));

        // attempt to get Class based on its name state
        syncObjectClass = ClassUtility.classWithRelativeString(formattedClassName);

        if (syncObjectClass == null) {
            CCLogger.error(QueuedShareItem.class.getSimpleName(), "getItem", "Failed to get metadata for class, where the class name is " + formattedClassName);
            return null;
        }

        // The result depends on which database is current at the time of the call.
        return SyncObject.findFirstByOid(syncObjectClass, this.getOid());
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null. An item saved without an oid or table name
            // therefore cannot be read back by fromJson.
            json.put("table_name", _tableName);
            json.put("oid", _oid);
            json.put("url", _url);
            json.put("method", _method);
            // The timestamp is written in the REST URL date format. fromJson reads it back with
            // stringToDate, so the two formats must agree.
            json.put("last_updated", DateUtility.formatDatetimeForRESTURL(_updatedAt));
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", String.format("Error parsing json. Error message = %s", e.getLocalizedMessage()), e);
        }

        return json;
    }

    public static QueuedShareItem fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException if any of url, oid, table_name, last_updated or method is
        // missing.
        String url = json.getString("url");
        String oid = json.getString("oid");
        String tableName = json.getString("table_name");
        Date updatedAt = DateUtility.stringToDate(json.getString("last_updated"));
        // valueOf throws IllegalArgumentException for a name that is not a Method constant.
        QueuedShareItem.Method method = QueuedShareItem.Method.valueOf(json.getString("method"));

        QueuedShareItem item = new QueuedShareItem(method, url, oid, tableName);
        item.setDate(updatedAt);

        return item;
    }

    @Override
    public String toString() {
        return "[tableName=" + _tableName + " oid=" + _oid + " method=" + _method + " url=" + _url + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof QueuedShareItem) {
            QueuedShareItem itemToCompare = (QueuedShareItem)o;

            // Dates are compared as formatted strings, so times that differ below the format's
            // precision count as equal. The table name is not compared.
            String dateToCompareString = DateUtility.formatDatetimeForRESTURL(itemToCompare.getUpdatedAt());
            String dateString = DateUtility.formatDatetimeForRESTURL(this.getUpdatedAt());

            return this.getMethod().equals(itemToCompare.getMethod()) &&
                   this.getUrl().equals(itemToCompare.getUrl()) &&
                   dateString.equals(dateToCompareString) &&
                   this.getOid().equals(itemToCompare.getOid());
        }

        // For any other type this falls back to identity, which is always false here.
        return super.equals(o);
    }
}
