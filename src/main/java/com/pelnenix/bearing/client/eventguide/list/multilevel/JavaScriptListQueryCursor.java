/*
 * Compiles a list template's JavaScript into a Rhino function and runs it. The script calls
 * queryCursor on a new instance, which stores the converted list params, table name, query params
 * and per-row callback. The stored query params then drive SQL generation: query() joins the
 * select, where, order and limit clauses, and queryCount() wraps the same select and where in a
 * counting subquery. listItemResult passes each cursor row and an empty result object to the
 * script callback and returns the filled result as JSON. generateHasAssets separately inspects the
 * script text and bind variables to count rows with a non-empty asset_path. The SQL and row
 * methods read fields that only a completed createUsingListTemplateAndBindVariables call sets.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/*
 This class encapsulates Javascript objects that define queries. createUsingListTemplateAndBindVariables() wraps the
 list template in a Function named 'createQueryCursor', compiles it and runs it.

 Available attribute accessors are:
 Map<String, Object> getListParams()
 Map<String, Object> getQueryParams()
 String getTableName()
 Function getCallback()

 The wrapped query cursor Javascript looks like this:

 function createQueryCursor(params) {
    var cursor = new JavaScriptListQueryCursor();
        cursor.queryCursor(params,
                "v_all_activities",
            {
                whereLike: {
                    "track" : params.searchText.toUpperCase(),
                    "location" : params.searchText.toUpperCase()
                },
                whereEqualsAlpha: {
                    "track" : params.track
                },
                "orderBy": [ "HOUR(start_datetime)", "track" ],
                "includeExtraColumns": {
                    "Weekday": "DAYOFWEEK(start_datetime)",
                    "Hour": "HOUR(start_datetime)"
                },
                "includeOnlyColumns": {
                    "track" : "track",
                    "name" : "name",
                }
    },
    function(one, res) {

        res.title = one.name;
        res.description = one.description;
        res.iconEffect = 'DetailDisclosure';
        res.subtitle = one.location;
        res.leadImg = one.asset_path;
    }
);
 }
*/

public class JavaScriptListQueryCursor extends ScriptableObject {
    private static final String TAG = "JavaScriptListQueryCursor";
    /**
     * When true, query(), totalResultsCount() and listItemResult() log the generated SQL, counts
     * and per-row values.
     */
    private static boolean DEBUG;
    /**
     * Reset by setHasAssets, set to true by buildQuery whenever the script mentions asset_path,
     * and overwritten by executeQuery only when the count query returns a row. It therefore stays
     * true if the script mentions asset_path but no count query is built or the query fails.
     */
    private boolean hasAssets;
    /**
     * Lazily built and shared by every instance; maps a regex for a MySQL-style date function to
     * its SQLite strftime equivalent.
     */
    private static Map<String, String> columnNameReplacements;
    /**
     * Column name copied into each item's JSON by listItemResult when the script callback did not
     * set it.
     */
    public static final String OID = "oid";

    String _tableName;
    /**
     * Query options converted by toJava; keys such as whereLike, whereInAlpha, orderBy,
     * includeOnlyColumns and includeExtraColumns feed the SQL builders below. Never null after
     * initialize().
     */
    Map<String, Object> _queryParams;
    /**
     * The script's params object after toJava conversion; never null after initialize().
     */
    Map<String, Object> _listParams;
    /**
     * Called once per row by listItemResult with the row object and an empty result object that it
     * fills.
     */
    Function _callback;

    /**
     * Full wrapped script text, assigned only after the script has run; buildQuery scans it for
     * view names.
     */
    String scriptTextString;
    /**
     * Bind variables as given to the factory; buildQuery reads oid and date filters from it.
     */
    Map<String, Object> bindVariables;

    public Map<String, Object> getListParams() {
        return _listParams;
    }

    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String tableName) {
        this._tableName = tableName;
    }

    public Map<String, Object> getQueryParams() { return _queryParams; }

    public Function getCallback() {
        return _callback;
    }

    public void setCallback(Function callback) {
        _callback = callback;
    }

    /**
     * Rhino's defineClass needs a public no-argument constructor, and the script's `new
     * JavaScriptListQueryCursor()` runs through it.
     */
    public JavaScriptListQueryCursor() {
    }

    /**
     * Rhino uses this value as the JavaScript constructor name when defineClass registers the
     * class, so it must match the name used in the wrapped script.
     */
    public String getClassName() {
        return getClass().getSimpleName();
    }

    /**
     * Returns null when the template is null or when anything throws while compiling or running
     * the script; in the second case a long toast is shown and nothing is logged. The returned
     * instance is the object the script returns, not the one created below.
     */
    public static JavaScriptListQueryCursor createUsingListTemplateAndBindVariables(ListTemplate listTemplate, Map<String,Object> bindVariables) {
        if (listTemplate == null)
            return null;

        // An empty map keeps the loop below and the later containsKey calls in buildQuery from
        // hitting null.
        if (bindVariables == null)
            bindVariables = new HashMap<String, Object>();

        // Passed as `this` to the compiled function; replaced by the script's return value.
        JavaScriptListQueryCursor queryCursor = new JavaScriptListQueryCursor();

        // Binds a Rhino context to the current thread; the finally block exits it on every path,
        // including the early return.
        Context context = Context.enter();
        try {
            // Level -1 runs scripts in Rhino's interpreter rather than compiling them to JVM
            // bytecode, which Android cannot load.
            context.setOptimizationLevel(-1);
            context.setLocale(Locale.US);
            context.setLanguageVersion(Context.VERSION_1_7);

            // A fresh standard scope per call, so nothing defined by one template is visible to
            // another.
            ScriptableObject mainScope = context.initStandardObjects();

            try {
                // Registers this class as a JavaScript constructor and exposes its jsFunction_
                // methods, queryCursor here. A failure is only logged; the script's `new` then
                // throws, and the outer catch returns null.
                ScriptableObject.defineClass(mainScope, JavaScriptListQueryCursor.class);
            } catch (InvocationTargetException e1) {
                CCLogger.log(e1.getLocalizedMessage());
            } catch (InstantiationException e1) {
                CCLogger.log(e1.getLocalizedMessage());
            } catch (IllegalAccessException e1) {
                CCLogger.log(e1.getLocalizedMessage());
            }

            // Wraps the template in a function. For a template `return queryCursor(params, "t",
            // {}, f);` the text becomes `function createQueryCursor(params) { var cursor = new
            // JavaScriptListQueryCursor();return cursor.queryCursor(params, "t", {}, f);}`.
            // replaceFirst takes a regex and rewrites only the first match.
            String scriptTextString = "function createQueryCursor(params) { var cursor = new JavaScriptListQueryCursor();" +
                    listTemplate.getJavascriptTemplate().replaceFirst("queryCursor","cursor.queryCursor") + "}";

            Function createQueryCursor = context.compileFunction(mainScope, scriptTextString, "createQueryCursor", 0, null);

            // Each bind variable becomes a property of the `params` object the script receives.
            NativeObject scriptObject = new NativeObject();
            for (String bindVarKey : bindVariables.keySet()) {
                Object bindVariableValue = bindVariables.get(bindVarKey);
                // A String[] is copied into an ArrayList before it is stored; other values are
                // stored as given.
                if (bindVariableValue instanceof String[]) {
                    List<String> interfaceList = new ArrayList<String>(((String[]) bindVariableValue).length);
                    Collections.addAll(interfaceList, (String[]) bindVariableValue);
                    scriptObject.put(bindVarKey, scriptObject, interfaceList);
                }
                else {
                    scriptObject.put(bindVarKey, scriptObject, bindVariableValue);
                }
            }
            // The cast succeeds only when the script returns the cursor that queryCursor hands
            // back. Any other return value throws ClassCastException, which the catch below turns
            // into a null result.
            queryCursor = (JavaScriptListQueryCursor) createQueryCursor.call(context, mainScope,
                    queryCursor, new Object[]{scriptObject});

            // Kept on the returned instance so that generateHasAssets can later rebuild the asset
            // count query.
            queryCursor.bindVariables = bindVariables;
            queryCursor.scriptTextString = scriptTextString;

        }
        catch (Exception e) {
            ThreadSafeToast errorToast = new ThreadSafeToast(R.string.universal_error_not_found, Toast.LENGTH_LONG );
            errorToast.show();
            return null;
        }
        finally {
            Context.exit();
        }

        return queryCursor;
    }

    /**
     * Performs a recursive transformation from Javascript to Java in the following way:
     *
     * NativeObjects -> Map<String, Object>
     * NativeArrays  -> List
     * Undefined     -> Throws RuntimeException
     */
    public static Object toJava(Object nativeObjectOrNativeArrayOrObject) {
        // A member whose conversion throws is logged and left out, and null values are dropped.
        // For {a:1, b:undefined, c:[undefined]} the result is {a:1}: b throws directly, and c's
        // array rethrows from inside. Values of other types pass through unchanged.
        if (nativeObjectOrNativeArrayOrObject instanceof NativeObject) {
            NativeObject nativeObject = (NativeObject) nativeObjectOrNativeArrayOrObject;
            Map<String, Object> resultHashMap = new HashMap<String, Object>();

            // getIds may yield non-string ids, so each one is turned into a string key.
            for (Object objectId: nativeObject.getIds()) {
                String key = objectId.toString();
                try {
                    Object javaObjectOrNull = JavaScriptListQueryCursor.toJava(nativeObject.get(key, null));
                    // Null converted values are not stored, so a missing key and a null value look
                    // the same to callers.
                    if (null != javaObjectOrNull)
                        resultHashMap.put(key, javaObjectOrNull);
                } catch (RuntimeException rte) {
                    String errorMessage = rte.getLocalizedMessage() + ": Exception in Map, key '" + key + "'";
                    CCLogger.error("CCLogger.error(String): " + errorMessage + " errorMessage: " + rte.getMessage());
                }
            }

            return resultHashMap;
        } else if (nativeObjectOrNativeArrayOrObject instanceof NativeArray) {
            List<Object> converted = new ArrayList<Object>();

            NativeArray nativeArray = (NativeArray) nativeObjectOrNativeArrayOrObject;

            for (Object indexObject : nativeArray.getIds()) {
                // NativeArray ids are integer indices, which is what makes this cast hold.
                int index = (Integer) indexObject;
                try {
                    converted.add(JavaScriptListQueryCursor.toJava(nativeArray.get(index, null)));
                } catch (RuntimeException rte) {
                    String errorMessage = rte.getLocalizedMessage() + ": Exception in List, index '" + index + "'";
                    CCLogger.error("Logger.error(String): " + errorMessage + " errorMessage: " + rte.getMessage());

                    // Unlike the map branch, an element failure aborts the whole array; an
                    // enclosing map then drops the key that holds the array.
                    throw new RuntimeException(errorMessage);
                }
            }

            return converted;
        } else if (nativeObjectOrNativeArrayOrObject instanceof Undefined) {
            // At top level this propagates to the caller; jsFunction_queryCursor does not catch
            // RuntimeException.
            throw(new RuntimeException("Throwing Exception: A variable in the params array was undefined for object: " + nativeObjectOrNativeArrayOrObject));
        }

        // Strings, numbers, booleans, wrapped Java objects and null are returned as they are.
        return nativeObjectOrNativeArrayOrObject;
    }

    /**
     * Performs a recursive transformation from Javascript to JSON in the following way:
     *
     * NativeObjects -> JSONObject
     * NativeArrays  -> JSONArray
     * Undefined     -> JSONObject.NULL
     */
    public static Object toJSON(Object nativeObjectOrNativeArrayOrObject) throws JavascriptUndefinedException {
        // Unlike toJava, Undefined becomes JSONObject.NULL instead of throwing, and null map
        // values are kept as JSONObject.NULL rather than dropped. A failed put inside any nested
        // object makes that object convert to null.
        Object result = null;
        if (nativeObjectOrNativeArrayOrObject instanceof NativeObject) {

            JSONObject jsonObjectResult = new JSONObject();

            NativeObject nativeObject = (NativeObject) nativeObjectOrNativeArrayOrObject;
            for (Object objectId: nativeObject.getIds()) {
                String key = objectId.toString();

                try {
                    Object jsonValue = JavaScriptListQueryCursor.toJSON(nativeObject.get(key, null));
                    // A null from a nested failed conversion is stored as JSONObject.NULL, so the
                    // key stays present.
                    if(null == jsonValue) {
                        jsonValue = JSONObject.NULL;
                    }

                    jsonObjectResult.put(key, jsonValue);
                }
                //  A failed put() aborts the whole conversion.
                catch (JSONException e) {
                    // Android's JSONObject.put throws JSONException for non-finite doubles such as
                    // NaN.
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e, key), e);
                    return null;
                }
                //  An unbound nested value is stored as JSON null.
                catch (JavascriptUndefinedException e) {
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e, key), e);
                    try {
                        jsonObjectResult.put(key, JSONObject.NULL);
                    }
                    catch (JSONException e1) {
                        CCLogger.error(TAG, "toJSON: failed to convert null to json for key=" + key);
                        throw new JavascriptUndefinedException(String.format("Javascript unbound for key %s.  %s",  key, e.getMessage()));
                    }
                }
            }
            result = jsonObjectResult;

        } 
        else if (nativeObjectOrNativeArrayOrObject instanceof NativeArray) {
            JSONArray jsonArrayResult = new JSONArray();

            NativeArray nativeArray = (NativeArray) nativeObjectOrNativeArrayOrObject;
            for (Object indexObject : nativeArray.getIds()) {
                int index = (Integer) indexObject;

                // Array elements are appended in getIds order; a nested object whose conversion
                // failed is appended as null.
                jsonArrayResult.put(JavaScriptListQueryCursor.toJSON(nativeArray.get(index, null)));
            }
            result = jsonArrayResult;

        }
        else if (nativeObjectOrNativeArrayOrObject instanceof Undefined) {
            CCLogger.warn(TAG, "toJSON: A variable in the params array was undefined for object: " + nativeObjectOrNativeArrayOrObject);
            result = JSONObject.NULL;
        }
        else {
            result = nativeObjectOrNativeArrayOrObject;
        }
        return result;
    }

    /*
    This is meant to be called by rhino from script's in the format of     `var cursor = new JavaScriptListQueryCursor(); cursor.queryCursor(params, "table name", queryParams, resultFunction);`
     */

    public JavaScriptListQueryCursor jsFunction_queryCursor(ScriptableObject _listParams, String _tableName,   ScriptableObject _queryParams, Function _callback) {
        // Rhino exposes this method to scripts as queryCursor because of the jsFunction_ prefix.
        Map<String, Object> listParamsMap = null;
        Map<String, Object> queryParamsMap = null;

        try {
            // toJava returns a List for an array argument; the cast to Map then fails, is logged,
            // and initialize() substitutes an empty map.
            listParamsMap = (Map<String, Object> ) toJava(_listParams);
        }
        catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "jsFunction_queryCursor", e.getMessage());
        }

        try {
            queryParamsMap = (Map<String, Object> ) toJava(_queryParams);
        }
        catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "jsFunction_queryCursor", e.getMessage());
        }

        initialize(listParamsMap, _tableName, queryParamsMap, _callback);

        // Returning this lets the template return the configured cursor to createQueryCursor,
        // whose caller casts it.
        return this;
    }

    /**
     * Null maps are replaced by empty maps, so the SQL builders can call getQueryParams().get()
     * without null checks. The table name and callback are stored as given and may be null.
     */
    protected void initialize(Map<String, Object> _listParams, String _tableName,
                              Map<String, Object> _queryParams, Function _callback) {
        if (_listParams == null) {
            this._listParams = new HashMap<String, Object>();
        }
        else {
            this._listParams = _listParams;
        }

        if (_queryParams == null) {
            this._queryParams = new HashMap<String, Object>();
        }
        else {
            this._queryParams = _queryParams;
        }

        this._tableName = _tableName;
        this._callback = _callback;
    }

    protected Map<String,String> includeOnlyColumns() {
        Map<String,String> result = null;
        try {
            // The generic cast checks only that the value is a Map; the types of its entries are
            // not checked here.
            result = (Map<String,String>)getQueryParams().get("includeOnlyColumns");
        }
        catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "includeOnlyColumns", e.getMessage());
        }
        return result;
    }

    protected Map<String,String> includeExtraColumns() {
        Map<String,String> result = null;
        try {
            result = (Map<String,String>)getQueryParams().get("includeExtraColumns");
        }
        catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "includeExtraColumns", e.getMessage());
        }
        return result;
    }

    protected static Map<String,String> columnsForTable(String tableName) {
        if(tableName == null) {
            return null;
        }

        Map<String,String> result = new HashMap<String,String>();
        String query = "PRAGMA table_info('" + tableName + "')";
        List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
        Iterator<ContentValues> iterator = results.iterator();
        while (iterator.hasNext()) {
            ContentValues columnData = iterator.next();
            String columnName = columnData.getAsString("name");
            result.put(columnName, columnName);
        }

        return result;
    }

    /**
     * The patterns are uppercase and case-sensitive, so the lowercase strftime output of one
     * pattern is never matched again by another, whatever order the HashMap iterates in. The
     * greedy (.*) captures up to the last closing parenthesis.
     */
    protected static Map<String,String> columnNameReplacements() {
        if (columnNameReplacements == null) {
            columnNameReplacements = new HashMap<String, String>();
            columnNameReplacements.put("YEAR *\\((.*)\\)",       "strftime('%Y', $1)");
            columnNameReplacements.put("MONTH *\\((.*)\\)",      "strftime('%m', $1)");
            columnNameReplacements.put("DAY *\\((.*)\\)",        "strftime('%d', $1)");
            columnNameReplacements.put("HOUR *\\((.*)\\)",       "strftime('%H', $1)");
            columnNameReplacements.put("MINUTE *\\((.*)\\)",     "strftime('%M', $1)");
            columnNameReplacements.put("DAYOFWEEK *\\((.*)\\)",  "strftime('%w', $1)");
            columnNameReplacements.put("DATE *\\((.*)\\)",       "strftime('%Y-%m-%d', $1)");
            columnNameReplacements.put("TIME *\\((.*)\\)",       "strftime('%H:%M:%S', $1)");
        }

        return columnNameReplacements;
    }

    /**
     * Applies every pattern in turn; text with no matching function name comes back unchanged.
     * Example: "HOUR(start_datetime)" becomes "strftime('%H', start_datetime)".
     */
    protected String translateSqlFunctionInColumn(String columnName) {
        Map<String,String> columnNames = columnNameReplacements();
        for(String key : columnNames.keySet()) {
            columnName = columnName.replaceAll(key, columnNames.get(key));
        }

        return columnName;
    }
    /**
     * Keys (aliases) are kept and only the SQL expressions are translated: {"Hour":
     * "DAYOFWEEK(start_datetime)"} becomes {"Hour": "strftime('%w', start_datetime)"}.
     */
    protected Map<String,String> translateSqlFunctionsInColumns(Map<String,String> columns) {
        if(columns == null) {
            return null;
        }

        Map<String,String> result = new HashMap<String,String>();
        for(String columnName : columns.keySet()) {
            String alias = columns.get(columnName);
            String translatedName = translateSqlFunctionInColumn(alias);
            if(translatedName != null) {
                result.put(columnName, translatedName);
            }
        }

        return result;
    }

    /**
     * includeOnlyColumns takes precedence and is returned alone, so includeExtraColumns is ignored
     * whenever it is set. Otherwise the table's own columns are merged with the extra columns, and
     * an extra alias overrides a table column of the same name because it is added later.
     */
    protected Map<String,String> getQueryColumns() {
        Map<String,String> result = new HashMap<String,String>();

        Map<String,String> masterOnlyColumns = includeOnlyColumns();
        if (masterOnlyColumns != null) {
            return translateSqlFunctionsInColumns(masterOnlyColumns);
        }

        Map<String,String> columnsForTable = JavaScriptListQueryCursor.columnsForTable(getTableName());
        if(columnsForTable != null) {
            result.putAll(columnsForTable);
        }

        Map<String,String> masterExtraColumns = includeExtraColumns();
        if (masterExtraColumns != null) {
            Map<String,String> translatedColumns = translateSqlFunctionsInColumns(masterExtraColumns);
            result.putAll(translatedColumns);
        }

        return result;
    }

    /**
     * Produces "expr AS alias, ..." joined by commas. The order follows HashMap iteration, so
     * columns should be read by name, not by position. No columns yield an empty string.
     */
    protected String getQueryColumnString() {
        Map<String,String> queryColumns = getQueryColumns();
        StringBuilder result = new StringBuilder();
        boolean isFirstItem = true;
        if(queryColumns != null) {
            for(String columnName : queryColumns.keySet()) {
                String columnSql = queryColumns.get(columnName);
                if(!isFirstItem) {
                    result.append(", ");
                }
                result.append(columnSql).append(" AS ").append(columnName);
                isFirstItem = false;
            }
        }

        return result.toString();
    }

    /**
     * DISTINCT removes duplicate rows; the trailing space separates the table name from the WHERE
     * clause that query() appends.
     */
    public String selectClause() {
        return "SELECT DISTINCT " + getQueryColumnString() + " FROM " + getTableName() + " ";
    }

    /**
     * Leaves the subquery parenthesis open; queryCount appends the WHERE clause and then the
     * closing parenthesis. The result is "SELECT COUNT(*) AS result_count FROM (SELECT DISTINCT a
     * AS a FROM t  WHERE 0=0 ...)", with no ORDER BY or LIMIT.
     */
    public String selectCountClause() {
        return String.format("SELECT COUNT(*) AS %s FROM (SELECT DISTINCT %s FROM %s", "result_count", getQueryColumnString(), getTableName());
    }

    protected List<String> getQueryParamListStringValue(String fieldName) {
        List<String> result = null;

        try {
            result = (List<String>) getQueryParams().get(fieldName);
        }
        catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamListStringValue", e.getMessage());
        }

        return result;
    }

    protected Map<String,String> getQueryParamMapStringStringValue(String fieldName) {
        if (fieldName == null) {
            return null;
        }

        Map<String,String> result = null;

        try {
            result = (Map<String,String>) getQueryParams().get(fieldName);
        }
        catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamMapStringStringValue", e.getMessage());
        }

        return result;
    }

    protected Map<String,List<String>> getQueryParamMapStringListValue(String fieldName) {
        if (fieldName == null) {
            return null;
        }

        Map<String,List<String>> result = null;

        try {
            result = (Map<String,List<String>>) getQueryParams().get(fieldName);
        }
        catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamMapStringListValue", e.getMessage());
        }

        return result;
    }

    /**
     * Doubles each single quote so the value can sit inside a SQL string literal: "  O'Neil "
     * becomes "O''Neil". Null stays null.
     */
    protected String groomAlphaValueForSql(String sqlValue) {
        if (sqlValue == null) {
            return null;
        }

        // Trim whitespace and escape single quotes.
        sqlValue = sqlValue.trim().replaceAll("'", "''");

        return sqlValue;
    }

    /**
     * Reads a map from column name to a list of values and emits one " AND column OP (...)" term
     * per column; null or empty lists add nothing. Quoted values are always written, even when
     * empty. Unquoted values that are empty after trimming are skipped: whereInNumeric
     * {"track_oid": ["1", " 2", ""]} gives " AND track_oid IN (1,2)". Column names here are not
     * passed through the date-function translation.
     */
    protected String multiValueRHSWhereClauseFor(String fieldName, String operatorName, boolean quoted) {

        StringBuilder result = new StringBuilder();

        if (fieldName == null || operatorName == null) {
            return result.toString();
        }

        Map<String, List<String>> multiValueMap = getQueryParamMapStringListValue(fieldName);
        if (multiValueMap == null) {
            return result.toString();
        }

        for (String sqlFieldName : multiValueMap.keySet()) {
            List<String> multiValueList = multiValueMap.get(sqlFieldName);

            if (multiValueList == null || multiValueList.size() <= 0) {
                continue;
            }

            result.append(" AND ").append(sqlFieldName).append(" ").append(operatorName).append(" (");

            boolean isFirstItem = true;
            for (String s : multiValueList) {
                s = groomAlphaValueForSql(s);
                if (quoted) {
                    if (!isFirstItem) {
                        result.append(",");
                    } 
                    result.append("'").append(s).append("'");
                    isFirstItem = false;
                } else {
                    if (s.length() > 0) {
                        if (!isFirstItem) {
                            result.append(",");
                        } 
                        result.append(s);
                        isFirstItem = false;
                    }
                }
            }
            result.append(")");
        }
        return result.toString();
    }

    /**
     * Reads a list of column expressions and emits " AND expr OP " for each one, after
     * translation: whereNull ["HOUR(start_datetime)"] gives " AND strftime('%H', start_datetime)
     * IS NULL ".
     */
    protected String unaryValueWhereClauseFor(String fieldName, String operatorName) {

        StringBuilder result = new StringBuilder();

        if (fieldName == null || operatorName == null) {
            return result.toString();
        }

        List<String> fieldNameList = getQueryParamListStringValue(fieldName);
        if (fieldNameList == null) {
            return result.toString();
        }

        for (String iFieldName : fieldNameList) {
            iFieldName = translateSqlFunctionInColumn(iFieldName);
            result.append(" AND ")
                    .append(iFieldName)
                    .append(" ")
                    .append(operatorName)
                    .append(" ");
        }

        return result.toString();
    }

    /**
     * Reads a map from column to value. The value is read through an untyped view and converted
     * with toString(), so non-string values from the script are accepted. Both the column and the
     * value go through the date-function translation before escaping. Quoted terms are always
     * written: whereLike {"track": "ABC"} gives " AND track LIKE 'ABC'". Unquoted terms are
     * skipped when the trimmed value is empty.
     */
    protected String singleValueRHSWhereClauseFor(String fieldName, String operatorName, boolean quoted) {

        StringBuilder result = new StringBuilder();

        if (fieldName == null || operatorName == null) {
            return result.toString();
        }

        Map<String, String> singleValueMap = getQueryParamMapStringStringValue(fieldName);
        if (singleValueMap == null) {
            return result.toString();
        }
        for (String sqlFieldName : singleValueMap.keySet()) {
            Object rawValue = ((Map<String, ?>) singleValueMap).get(sqlFieldName);
            String sqlValue = rawValue == null ? null : rawValue.toString();
            sqlFieldName = translateSqlFunctionInColumn(sqlFieldName);
            String groomedSqlValue = groomAlphaValueForSql(translateSqlFunctionInColumn(sqlValue));
            sqlValue = groomAlphaValueForSql(sqlValue);
            if (quoted) {
                // No % or _ wildcards are added, so LIKE matches the whole value unless the script
                // supplies them.
                result.append(" AND ").append(sqlFieldName).append(" ").append(operatorName).append(" '").append(groomedSqlValue).append("'");
            } else {
                if (sqlValue.length() > 0) {
                    result.append(" AND ").append(sqlFieldName).append(" ").append(operatorName).append(" ").append(groomedSqlValue);
                }
            }
        }
        return result.toString();
    }

    protected String whereLikeClause() {
        return singleValueRHSWhereClauseFor("whereLike", "LIKE", true);
    }

    protected String whereNotLikeClause() {
        return singleValueRHSWhereClauseFor("whereNotLike", "NOT LIKE", true);
    }

    protected String whereEqualsNumericClause() {
        return singleValueRHSWhereClauseFor("whereEqualsNumeric", "=", false);
    }

    protected String whereNotEqualsNumericClause() {
        return singleValueRHSWhereClauseFor("whereNotEqualsNumeric", "<>", false);
    }

    protected String whereEqualsAlphaClause() {
        return singleValueRHSWhereClauseFor("whereEqualsAlpha", "=", true);
    }

    protected String whereNotEqualsAlphaClause() {
        return singleValueRHSWhereClauseFor("whereNotEqualsAlpha", "<>", true);
    }

    protected String whereNullClause() {
        return unaryValueWhereClauseFor("whereNull", "IS NULL");
    }

    protected String whereNotNullClause() {
        return unaryValueWhereClauseFor("whereNotNull", "IS NOT NULL");
    }

    protected String whereInNumericClause() {
        return multiValueRHSWhereClauseFor("whereInNumeric", "IN", false);
    }

    protected String whereNotInNumericClause() {
        return multiValueRHSWhereClauseFor("whereNotInNumeric", "NOT IN", false);
    }

    protected String whereInAlphaClause() {
        return multiValueRHSWhereClauseFor("whereInAlpha", "IN", true);
    }

    protected String whereNotInAlphaClause() {
        return multiValueRHSWhereClauseFor("whereNotInAlpha", "NOT IN", true);
    }

    /**
     * The constant 0=0 term lets each fragment start with " AND " whether or not any fragment
     * precedes it. Fragments that have no query param add nothing.
     */
    protected String whereClause() {
        return " WHERE 0=0 " + whereLikeClause() + whereNotLikeClause()
                + whereEqualsNumericClause() + whereNotEqualsNumericClause()
                + whereEqualsAlphaClause() + whereNotEqualsAlphaClause()
                + whereNullClause() + whereNotNullClause()
                + whereInNumericClause() + whereNotInNumericClause()
                + whereInAlphaClause() + whereNotInAlphaClause();
    }

    /**
     * Falls back to an empty list when orderBy is missing or is not a List, so orderClause always
     * has something to iterate.
     */
    protected List<String> orderByColumns() {
        List<String> result = null;
        try {
            result = (List<String>) getQueryParams().get("orderBy");
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "orderByColumns", e.getMessage());
        }

        if (result == null) {
            result = new ArrayList<String>();
        }

        return result;
    }

    /**
     * "ORDER BY NULL" is a constant first key that does not affect the order but lets every real
     * column be appended with a leading comma. Each column sorts numerically when its value is an
     * integer and by uppercased text otherwise: "track" becomes ", case typeof(track) when
     * 'integer' then track else UPPER(track) end".
     */
    protected String orderClause() {
        List<String> columnList = orderByColumns();

        StringBuilder columnEntries=new StringBuilder();
        columnEntries.append(" ORDER BY NULL ");

        for(String columnName : columnList) {
            columnEntries.append(String.format(", case typeof(%1$s) when 'integer' then %1$s else UPPER(%1$s) end", columnName));
        }

        return columnEntries.toString();
    }

    /**
     * A null definition yields no LIMIT, so every matching row is returned.
     */
    protected String query(MLLDefinition listDefinition) {
        String query = selectClause() + whereClause() + orderClause() + limitClause(listDefinition);
        if (DEBUG) {
        	CCLogger.log(TAG, "query: "+query);
        }
        return query;
    }

        /**
         * Pages are fixed at 25 rows: offset 50 gives " LIMIT 25 OFFSET 50", which returns rows 51
         * to 75.
         */
        private String limitClause(MLLDefinition mllDefinition) {
            if (null == mllDefinition)
                return "";
            return " LIMIT "+ 25 + " OFFSET "+ mllDefinition.getOffset();
        }

    /**
     * Only a single result row is read; any other row count, or a null result_count, yields 0.
     */
    public int totalResultsCount() {
        String query = queryCount();
        List<ContentValues> resultList = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
        Integer retval = 0;
        if(resultList.size() == 1) {
            retval = resultList.get(0).getAsInteger("result_count");
            if (null == retval)
                retval = 0;
        }

        if(DEBUG)
            CCLogger.log(TAG, "totalResultsCount: "+retval);

        return retval;
    }

    protected String queryCount() {
        return String.format("%s %s)", selectCountClause(), whereClause());
    }

    /**
     * Android cursors run their query lazily; calling getCount() makes it execute here instead of
     * on first access. The cursor is returned open and is not closed here.
     */
    public Cursor queryResults(MLLDefinition mllObject) {
        String query = query(mllObject);
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query);
        if (cursor != null)
            cursor.getCount();
        return cursor;
    }

    /**
     * Synchronized per instance and enters its own Rhino context with a fresh scope on each call.
     * Returns null when the cursor is null or closed, the position cannot be reached, or the
     * result cannot become a JSONObject. A failing callback only shows a toast and logs, so the
     * item is built from whatever the callback set before it failed.
     */
    protected synchronized JSONObject listItemResult(Cursor cursor, int position) throws JavascriptUndefinedException {

        if (cursor == null || cursor.isClosed()) {
            CCLogger.warn(TAG, "listItemResult: result was requested but cursor is closed.");
            return null;
        }

        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            ScriptableObject mainScope = context.initStandardObjects();

            ContentValues cv = new ContentValues();
            boolean moved = cursor.moveToPosition(position);
            if (!moved) {
                CCLogger.warn(TAG, String.format("listItemResult: moved to position %d but size was %d", position, cursor.getCount()));
                return null;
            }

            try {
                // On failure the row is logged and processing continues, so the callback may see
                // an empty row object.
                DatabaseQueryHelper.cursorRowToContentValues(cursor, cv);
            } catch (DatabaseException e) {
                CCLogger.warn(TAG, "listItemResult: attempting to load list while cursor is invalid e=", e.getLocalizedMessage());
            }

            NativeObject rowValues = new NativeObject();

            if ( cv.valueSet().isEmpty()) {
                CCLogger.warn(TAG, "listItemResult: row contents were empty.  Database query resulted in no columns. position = " + position);
            }
            for ( Map.Entry<String, Object> columnNameAndValue : cv.valueSet()) {
                // Each column is exposed to the callback under its SQL alias, for example
                // one.track or one.Hour.
                rowValues.put( columnNameAndValue.getKey(), rowValues, columnNameAndValue.getValue());
            }

            //  This is a passed in result that our template will fill in.
            NativeObject result = new NativeObject();

            Object[] params = new Object[]{rowValues, result};

            if(DEBUG) {
                CCLogger.log(TAG,"position: " + position + " listItemResult contentvalues = " + cv);
                CCLogger.log(TAG,"position: " + position + " listItemResult javascript params = " + toJSON(rowValues));
            }
                  
            try {
                // Called with this instance as the JavaScript `this` and (row, result) as
                // arguments, matching the (one, res) signature the templates use.
                getCallback().call(context, mainScope, this, params);
            } catch(Exception e) {
                ThreadSafeToast errorToast = new ThreadSafeToast(R.string.universal_error_not_found, Toast.LENGTH_LONG );
                errorToast.show();
                CCLogger.error(TAG, "listItemResult: ", "javascript execution error", e);
            }

            // toJSON returns null when a nested put failed; that value is not a JSONObject, so the
            // item becomes null.
            Object displayItem = toJSON(result);
            JSONObject displayItemJSONObject;
            if(displayItem instanceof JSONObject) {
                try {
                    //  Make sure the row's oid is part of the returned JSON.
                    displayItemJSONObject = (JSONObject) displayItem;
                    // Adds the oid only when the callback did not set one, and always as a string.
                    if (!displayItemJSONObject.has(OID) && cv.containsKey(OID)) {
                        displayItemJSONObject.put(OID, cv.getAsString(OID));
                    }
                    if(DEBUG)
                        CCLogger.log(TAG,"position: " + position + " displayItemJSONObject = " + displayItemJSONObject);

                } catch (JSONException e) {
                    CCLogger.error(TAG, "listItemResult", "encountered error " + e.getMessage(), e);
                    return null;
                }
            }
            else {
                return null;
            }

            return displayItemJSONObject;
        }
        finally {
            Context.exit();
        }
    }

    // Builds a query counting the rows of the list's view that have an asset.
    protected String buildQuery(String scriptTextString, Map<String,Object> bindVariables) {
        // The flag is set here before any query runs; if no count query is built, it keeps this
        // value.
        if(scriptTextString.contains("asset_path")){
            hasAssets = true;
        }

        // Any occurrence of whereNotNull in the script adds the bookmark filter below.
        boolean addBookMarkFilter  = scriptTextString.contains("whereNotNull");

        StringBuilder queryBuilder = new StringBuilder();

        // Checking Activity list
        if(scriptTextString.contains("v_all_activities")) {
            // View names are matched as substrings in this order, and the first match wins. The
            // v_activities test excludes v_activities_people, which contains it, so that view
            // reaches its own branch.
            queryBuilder.append("SELECT count(*) FROM v_all_activities WHERE IFNULL(asset_path, '') != ''");
        }else if(scriptTextString.contains("v_activities") && !scriptTextString.contains("v_activities_people")) {
            // A SELECT is written only when a bookmark filter or an activity_date is present;
            // otherwise the builder stays empty and no count runs.
            boolean isDateSet = bindVariables.containsKey("activity_date");
            if (addBookMarkFilter || isDateSet) {
                queryBuilder.append("SELECT count(*) FROM v_activities WHERE IFNULL(asset_path, '') != ''");
            }

            if(isDateSet) {
                // The bound value is converted to a string with its single quotes doubled before
                // it is placed inside the literal.
                queryBuilder.append(" AND DATE(start_datetime)='").append(String.valueOf(bindVariables.get("activity_date")).replace("'", "''")).append("'");
            }

        } else if(scriptTextString.contains("v_activity_tracks") && bindVariables.containsKey("track_oid")) {
            queryBuilder.append("SELECT count(*) FROM v_activity_tracks WHERE IFNULL(asset_path, '') != ''");
            // Same escaping as the date filter: a tag or oid value of O'Hare becomes 'O''Hare'.
            queryBuilder.append(" AND track_oid='").append(String.valueOf(bindVariables.get("track_oid")).replace("'", "''")).append("'");
        } else if(scriptTextString.contains("v_activities_people") && bindVariables.containsKey("person_oid")) {
            queryBuilder.append("SELECT count(*) FROM v_activities_people WHERE IFNULL(asset_path, '') != ''");
            queryBuilder.append(" AND person_oid='").append(String.valueOf(bindVariables.get("person_oid")).replace("'", "''")).append("'");
        } else if(scriptTextString.contains("v_activity_topic_tags") && bindVariables.containsKey("tag_oid")) {
            queryBuilder.append("SELECT count(*) FROM v_activity_topic_tags WHERE IFNULL(asset_path, '') != ''");
            queryBuilder.append(" AND tag_oid='").append(String.valueOf(bindVariables.get("tag_oid")).replace("'", "''")).append("'");
        } else if(scriptTextString.contains("v_organizations")) {
            queryBuilder.append("SELECT count(*) FROM v_organizations WHERE IFNULL(asset_path, '') != ''");
        } else if(scriptTextString.contains("v_organization_category_tags") && bindVariables.containsKey("tag_oid")) {
            queryBuilder.append("SELECT count(*) FROM v_organization_category_tags WHERE IFNULL(asset_path, '') != ''");
            queryBuilder.append(" AND tag_oid='").append(String.valueOf(bindVariables.get("tag_oid")).replace("'", "''")).append("'");
        } else if(scriptTextString.contains("v_presenters")) {
            queryBuilder.append("SELECT count(*) FROM v_presenters WHERE IFNULL(asset_path, '') != ''");
        } else if(scriptTextString.contains("v_people")) {
            queryBuilder.append("SELECT count(*) FROM v_people WHERE IFNULL(asset_path, '') != ''");
        }

        // Appended only when a base query exists, so a script that matched no view still produces
        // an empty string.
        if(addBookMarkFilter && !TextUtils.isEmpty(queryBuilder)){
            queryBuilder.append(" AND IFNULL(bookmark_oid, '') != ''");
        }

        return queryBuilder.toString();
    }

    /**
     * Depends on the script text and bind variables stored by the factory; for an instance created
     * any other way, the text is null and the flag ends up false.
     */
    public void generateHasAssets() {
        setHasAssets(scriptTextString, bindVariables);
    }

    private void setHasAssets(String scriptTextString, Map<String,Object> bindVariables){

        // Reset first, so an empty script always reports no assets.
        hasAssets = false;
        if(TextUtils.isEmpty(scriptTextString))
            return;

        String query =buildQuery(scriptTextString, bindVariables);
        executeQuery(query);
    }

    private void executeQuery(String query) {
        // An empty query, meaning no view matched, leaves the flag as buildQuery set it.
        if(TextUtils.isEmpty(query))
            return;

        int updatedResultCount = 0;

        Cursor cursor = null;

        try {
            // Runs against the EVENT database context rather than the default one used by
            // queryResults.
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, DBContext.DBContextType.EVENT);
            if (cursor != null && cursor.moveToFirst()) {
                // The first column of the first row holds count(*); any positive count means at
                // least one row has an asset.
                updatedResultCount = cursor.getInt(0);
                hasAssets = updatedResultCount > 0;
            }
        } catch (DatabaseException e) {
            // On failure the flag keeps the value set by setHasAssets and buildQuery.
            CCLogger.error(TAG, "executeQuery", String.format("Unable to execute query: %s", query), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the value from the last generateHasAssets call, and false if it was never called.
     */
    public boolean hasAssets() {
        return hasAssets;
    }
}
