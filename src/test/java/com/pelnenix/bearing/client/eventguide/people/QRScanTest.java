package com.pelnenix.bearing.client.eventguide.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Scanning a QR code at the People Forum (nx://qrScan) with the phone's Barcode Scanner app (ZXing's
 * IntentIntegrator): a link is followed, a MECARD becomes one of the user's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class QRScanTest {

    @Before
    public void startServer() throws Exception {
        PeopleApp.startServer();
        // the Barcode Scanner app is installed on the phone
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Registers the scanner's activity with the package manager, so an intent can resolve to
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        // An implicit intent passed to startActivity resolves only to activities whose filter has
        // the DEFAULT category, so the filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    @Test
    public void scannedLinkIsFollowed() throws Exception {
        // and a browser
        ComponentName browserApp = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // The link test needs an activity for https VIEW intents, registered the same way as the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserApp);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserApp, web);
        // The scanned code is an https link, which the screen offers to open.
        ActivityController<QRScanController> scan = scan(PeopleApp.openEvent(), "https://example.com/people32/agenda");

        choose(scan, "Follow Link");
        // The browser intent is the next activity the app started after the choice.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/people32/agenda", browser.getDataString());
        // Following the link also closes the scan screen.
        assertTrue(scan.get().isFinishing());
    }

    @Test
    public void scannedCardIsSavedAsAContact() throws Exception {
        // The MECARD holds name, email, phone and organization; N gives last name then first.
        ActivityController<QRScanController> scan = scan(PeopleApp.openEvent(),
                "MECARD:N:Tanaka,Mei;EMAIL:mei.tanaka@example.com;TEL:+81 75 5550 1234;ORG:University of Kyoto;;");

        choose(scan, "Add as Contact");
        // The saved contact is found in the local database by the scanned email.
        Contact contact = Contact.findFirstByCriteria(Contact.class, "display_email = 'mei.tanaka@example.com'");
        assertNotNull(contact);
        assertEquals("Mei", contact.getFirstName());
        assertEquals("University of Kyoto", contact.getOrganizationName());
        // The contact is marked as coming from a scan.
        assertEquals("scan", contact.getAsString("source"));
        // The toast names the contact as first name then last name, so "Tanaka,Mei" shows as "Mei
        // Tanaka".
        assertEquals(scan.get().getString(R.string.contacts_my_contacts_added, "Mei Tanaka"), ShadowToast.getTextOfLatestToast());
        // back to the guide, which opens the new contact next
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The guide is started with the new contact's detail link as its next link to open, built
        // from the contact's oid.
        assertEquals("nx://detail?tableName=contacts&oid=" + contact.getOid(), guide.getStringExtra("nx_url_to_open_next"));
        // which shows the details just scanned
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();   // the scanner, done with
        // Starts the guide, then follow starts the detail screen the guide opens from that extra.
        Activity detail = PeopleApp.follow(PeopleApp.start(guide));
        // The screen shows the scanned email once the details have loaded.
        PeopleApp.until(detail, () -> StartApp.screen(detail).contains("mei.tanaka@example.com"));
        assertFalse(StartApp.screen(detail).contains(detail.getString(R.string.detail_private_profile)));
    }

    // ---- rules the jobs rest on

    @Test
    public void codeThatIsNeitherLinkNorCardIsRefused() throws Exception {
        // Plain words are neither a link nor a MECARD.
        ActivityController<QRScanController> scan = scan(PeopleApp.openEvent(), "just some words");

        // Nothing is offered: an error toast shows and the screen finishes.
        assertEquals(scan.get().getString(R.string.scanning_error_toast_message), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.get().isFinishing());
    }

    /** Opens the scanner from the guide; the scanner app gives back the code read. */
    private static ActivityController<QRScanController> scan(Activity guide, String code) {
        guide.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, "nx://qrScan"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The recorded intent is started here as a QRScanController, with setup taking it through
        // create, start and resume.
        ActivityController<QRScanController> scan = Robolectric.buildActivity(QRScanController.class, open).setup();
        ShadowActivity.IntentForResult request = shadowOf(scan.get()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        // The screen asked for a scan with IntentIntegrator's request code, which the result is
        // then delivered under.
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);

        // Pausing, delivering the result, then resuming follows Android's order on returning from
        // another activity: the result arrives before onResume.
        scan.pause();
        shadowOf(scan.get()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        scan.resume();
        // Lets the screen react to the result, e.g. show its dialog or toast, before the caller
        // checks.
        StartApp.settle(500);
        return scan;
    }

    /** Taps the choice in the dialog shown after the scan. */
    private static void choose(ActivityController<QRScanController> scan, String choice) {
        // The choices are on the most recent dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // Items are compared with the choice's text, and the position doubles as the item id
            // passed to the click.
            if (choice.equals(choices.getItemAtPosition(i))) {
                choices.performItemClick(choices.getChildAt(i), i, i);
                StartApp.settle(500);
                return;
            }
        }
        // Fails the test when the dialog offers no such choice.
        throw new AssertionError(choice + " not among the choices");
    }
}
