/*
 * Builds the navigation URL opened when a list item is chosen. For multi-level lists, a template
 * with more levels gives an nx multilevelList URL carrying the list name, next level, item title
 * and the next level's bind variables read from the item. Otherwise it gives a map or detail URL
 * from the table name and oid. For custom lists the item's own url is used, with a title hint
 * added to nx URLs that lack one, or a detail URL when the item has no url.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.StringUtility;

import org.json.JSONObject;

public class ListUrlBuilder {
	public static String multiLevelListNextUrl(MLLAdapterFetcher fetcher, final JSONObject jsonObject) {
		ListTemplate listTemplate = fetcher.getListTemplate();
		String  nextUrl;
		if (listTemplate != null && listTemplate.hasMoreLevels()) {
    		final ListTemplate nextListTemplate = listTemplate.nextListTemplate();
    		final String listItemName = jsonObject.optString("title");
    		
    		final Uri.Builder builder = new Uri.Builder();
    		builder.scheme("nx");
    		builder.authority("multilevelList");
    		builder.appendQueryParameter("listName", listTemplate.getListName());
    		builder.appendQueryParameter("listLevel", nextListTemplate.getListLevel());
    		builder.appendQueryParameter("title", listItemName);
    		
    		String variables = nextListTemplate.getBindVariables();
    		if(!TextUtils.isEmpty(variables)) {
    			// Bind variable names are comma separated and trimmed, so "oid, type" reads the
    			// item's "oid" and "type" values; a missing key gives an empty value, and the name
    			// is percent-escaped before it is appended.
    			for (String bindVariable : variables.split(",")) {
    				bindVariable = bindVariable.trim();
    				final String bindVariableValue = jsonObject.optString(bindVariable);
    				bindVariable = StringUtility.stringByAddingPercentEscapes(bindVariable);
    				builder.appendQueryParameter(bindVariable, bindVariableValue);
    			}
    		}
    		
    		nextUrl = builder.toString();
    	} else {
    		String  tableName = fetcher.getTableName();
    		// A tableName on the item overrides the fetcher's table.
    		if (jsonObject.has("tableName")) {
    			tableName = jsonObject.optString("tableName");
    		}
    		
    		tableName = EntityMetadata.baseTableNameFor(tableName);  
    		
    		final String oid = jsonObject.optString("oid");
    		if ( tableName.equals("maps") ) {
    			nextUrl = String.format("%s/?tableName=%s&oid=%s", "nx://map", tableName, oid);
    		} else  {
                nextUrl = String.format("%s/?tableName=%s&oid=%s", "nx://detail", tableName, oid);
    		}
    	}
		return nextUrl;
	}
	
	public static String customListNextUrl(final JSONObject jsonObject) {
		String nextUrl = jsonObject.optString("url");
		// An empty or missing url falls back to a detail URL built from the item's tableName and
		// oid.
		if(TextUtils.isEmpty(nextUrl)) {
			nextUrl = NavigatorUrl.detailUrlWithTableNameAndOid(jsonObject.optString("tableName"), jsonObject.optString("oid"));			
		} else {
			// The title hint is added only to nx URLs that do not already contain "title=", using
			// the item's list_item_name.
			if (NavigationType.isNXUrl(nextUrl) && !nextUrl.contains("title=")) {
                final Uri nextUri = Uri.parse(nextUrl);
                final Uri.Builder builder = nextUri.buildUpon();
           
                // Add in the title hint.
                final String listItemName = jsonObject.optString("list_item_name");
                builder.appendQueryParameter("title", listItemName);
                nextUrl = builder.toString();
			  }
		}
		return nextUrl;
	}
}
