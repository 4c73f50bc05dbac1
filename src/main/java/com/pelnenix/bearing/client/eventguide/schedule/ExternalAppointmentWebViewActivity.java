package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.UserExtensions;

/**
 * Shows the hub's page of an external appointment: the form to create one (directive "external_form", with the
 * item's "oid" to edit it) or its detail ("external_detail"). The page returns to the app through the web view
 * done url; the activity then finishes with RESULT_OK.
 */
public class ExternalAppointmentWebViewActivity extends BaseWebViewActivity {

    private final String webViewDoneUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).build().toString();

    @Override
    protected void onStartup(Bundle data) {
        if (getWebView() == null) {
            return;
        }
        String eventOid = Event.getSelectedEventOid();
        String baseUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EXTERNAL_APPOINTMENT).build().toString();
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EXTERNAL_APPOINTMENT);
        String oid = data != null ? data.getString("oid") : null;
        if (!TextUtils.isEmpty(oid)) {
            url.appendPath(oid);
        }
        if (data != null && "external_form".equals(data.getString("directive"))) {
            url.appendPath(TextUtils.isEmpty(oid) ? "new" : "edit");
        }
        url.appendQueryParameter("redirect-url", webViewDoneUrl);
        UserExtensions.addAccessTokenToCookies(eventOid, baseUrl);
        startProgress();
        getWebView().loadUrl(url.build().toString());
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        if (url != null && url.startsWith(webViewDoneUrl)) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return false;
    }
}
