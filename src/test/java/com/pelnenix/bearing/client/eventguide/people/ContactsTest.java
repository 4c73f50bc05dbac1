package com.pelnenix.bearing.client.eventguide.people;

import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.click;
import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.open;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.stub.server.CompassStubServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's contacts at the People Forum: accepting and ignoring the attendees who shared their details with the
 * user, and saving the contacts in the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ContactsTest {

    @Before
    public void startServer() throws Exception {
        PeopleApp.startServer();
    }

    @Test
    public void pendingContactIsAcceptedAndAnotherIgnored() throws Exception {
        Activity guide = PeopleApp.openEvent();
        PeopleApp.logIn(PeopleApp.SAM);
        Activity contacts = open(guide, "nx://contacts");
        // Waits for the accepted contact and the count of two requests that the pending screen
        // lists.
        until(contacts, () -> screen(contacts).contains("Chen Wei") && screen(contacts).contains("2"));
        // A pending contact is not among the user's contacts until accepted.
        assertFalse(screen(contacts).contains("Ada Lindqvist"));

        click(contacts, contacts.getString(R.string.contacts_pending_contacts_title));
        Activity pending = PeopleApp.follow(contacts);
        until(pending, () -> screen(pending).contains("Ada Lindqvist") && screen(pending).contains("Bruno Costa"));

        tap(pending, "Ada Lindqvist", R.string.contacts_pending_contacts_accept);
        until(pending, () -> !screen(pending).contains("Ada Lindqvist"));
        assertEquals(pending.getString(R.string.notification_pending_contact_accepted), ShadowToast.getTextOfLatestToast());
        tap(pending, "Bruno Costa", R.string.contacts_pending_contacts_ignore);
        // After the last request is answered, the pending list shows its empty text.
        until(pending, () -> screen(pending).contains(pending.getString(R.string.contacts_pending_contacts_empty)));
        assertEquals(pending.getString(R.string.contacts_pending_contacts_ignored), ShadowToast.getTextOfLatestToast());

        // Opened again, the list is read afresh from the stored contacts.
        Activity mine = open(guide, "nx://contacts");
        until(mine, () -> screen(mine).contains("Ada Lindqvist"));
        assertFalse(screen(mine).contains("Bruno Costa"));
        // The accepted contact is kept with status "accepted"; the ignored one is removed from the
        // device.
        assertEquals("accepted", Contact.findFirstByOid(Contact.class, "CNTpeople-2001").getAsString("status"));
        assertNull(Contact.findFirstByOid(Contact.class, "CNTpeople-2002"));
    }

    @Test
    public void contactRequestIsSentAndTheOtherAttendeeSeesItPending() throws Exception {
        Activity guide = PeopleApp.openEvent();
        PeopleApp.logIn(PeopleApp.SAM);
        Activity attendees = open(guide, "nx://attendees");
        until(attendees, () -> screen(attendees).contains("Ada Lindqvist"));
        PeopleApp.scrollToEnd(attendees);
        until(attendees, () -> screen(attendees).contains("Kim Nakamura"));
        click(attendees, "Kim Nakamura");
        Activity kim = PeopleApp.follow(attendees);
        String add = kim.getString(R.string.detail_page_action_bar_contact);
        until(kim, () -> screen(kim).contains(add));

        click(kim, add);
        until(kim, () -> screen(kim).contains(kim.getString(R.string.detail_page_action_bar_pending_contact)));
        // The token is read while the sender is logged in, before the next login replaces the
        // user.
        String token = User.getInstance().getAccessToken();
        until(kim, () -> shared(token).contains("CNTpeople-1002"));   // the server has the request

        // The receiver logs in on the same device and must see the sender's request as pending.
        PeopleApp.logIn(PeopleApp.KIM);
        Activity contacts = open(guide, "nx://contacts");
        String title = contacts.getString(R.string.contacts_pending_contacts_title);
        until(contacts, () -> screen(contacts).contains(title));
        click(contacts, title);
        Activity pending = PeopleApp.follow(contacts);
        until(pending, () -> screen(pending).contains("Sam Rivera"));
    }

    @Test
    public void contactsAreSavedInThePhonesContacts() throws Exception {
        // The provider is registered under the contacts authority, so the export writes into it
        // and its rows can be read back.
        PhoneContactsProvider phone = Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        Activity guide = PeopleApp.openEvent("Past", "Travel Tech Forum 2018");   // the guide offers it once the event is over
        PeopleApp.logIn(PeopleApp.SAM, "EVTtravel18");
        Activity contacts = open(guide, "nx://contacts");
        until(contacts, () -> screen(contacts).contains("Chen Wei"));
        // Back to the guide, where the contacts card with the export button is.
        PeopleApp.back(contacts, guide);

        Activity export = exportAll(guide);
        // The first export asks for the contacts permissions.
        assertTrue(shadowOf(export).getLastRequestedPermission() != null);
        until(export, () -> export.getString(R.string.contacts_my_contacts_export_success_message).equals(ShadowToast.getTextOfLatestToast()));

        // One raw contact per exported contact, and one group named after the event.
        assertEquals(2, phone.rawContacts.size());
        assertEquals(1, phone.groups.size());
        assertEquals("Travel Tech Forum 2018", phone.groups.get(0).getAsString(ContactsContract.Groups.TITLE));
        // Raw contact 1 is the first exported contact, raw contact 2 the second.
        assertEquals("Chen", phone.valueOf(1, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        assertEquals("Wei", phone.valueOf(1, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        assertEquals("chen.wei@example.com", phone.valueOf(1, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.DATA1));
        assertEquals("Dana", phone.valueOf(2, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        ContentValues membership = phone.dataOf(2).stream()
                .filter(row -> ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")))
                .findFirst().get();
        // The membership row's data1 holds the group's id, 1, tying the second contact to the
        // event's group.
        assertEquals(1L, (long) membership.getAsLong("data1"));

        // exported again: the contacts the phone has already are not written twice, but shown to save them again
        PeopleApp.back(export, guide);
        // Permissions are already granted, so the second export goes straight on and meets the
        // duplicates.
        Activity again = exportAll(guide);
        until(again, () -> screen(again).contains(again.getString(R.string.contacts_my_contacts_export_duplicates_title)));
        assertEquals(again.getString(R.string.contacts_my_contacts_export_failure_message), ShadowToast.getTextOfLatestToast());
        // No raw contact is written a second time.
        assertEquals(2, phone.rawContacts.size());
    }

    /**
     * From the guide's contacts card: Export Contacts, the phone as the account, Export All, confirmed; Android asks
     * for the contacts permissions (the first time), which the user allows. The export screen.
     */
    private static Activity exportAll(Activity guide) {
        until(guide, () -> find(guide, guide.getString(R.string.card_contacts_export_button)) != null);
        click(guide, guide.getString(R.string.card_contacts_export_button));
        Dialog accounts = ShadowDialog.getLatestDialog();
        ListView accountList = accounts.findViewById(android.R.id.list);
        // The first row of the account dialog is the phone itself.
        accountList.performItemClick(accountList.getChildAt(0), 0, 0);      // the phone itself
        Activity export = PeopleApp.follow(guide);
        until(export, () -> screen(export).contains("Chen Wei") && screen(export).contains("Dana Okafor"));

        click(export, export.getString(R.string.contacts_my_contacts_export_all));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the export screen ask for permissions.
        StartApp.settle(500);
        ShadowActivity.PermissionsRequest request = shadowOf(export).getLastRequestedPermission();
        // The request is null when the permissions were granted already, as on the second export.
        if (request != null) {
            String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            // The result is passed in by hand, because the test runner does not answer permission
            // requests itself.
            export.onRequestPermissionsResult(request.requestCode, permissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();   // the permission dialog, answered
        }
        return export;
    }

    /** The contacts the user of the token shared their details with, as the server has them. */
    private static String shared(String token) {
        try {
            // The server's list of shared contacts for the event, read with the user's token.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + CompassStubServer.DEFAULT_PORT
                    + "/client/v3/user/events/" + PeopleApp.EVENT_OID + "/contacts/list_shared").openConnection();
            connection.setRequestProperty("Access-Token", token);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Rethrown unchecked, so the method declares no exception and a failed request fails
            // the test.
            throw new IllegalStateException(e);
        }
    }

    /** Taps the button of the list row that shows the name. */
    private static void tap(Activity activity, String name, int button) {
        View row = PeopleApp.rowOf(activity, name);
        // The button is looked up inside the row, so the same label in other rows is not hit.
        find(row, activity.getString(button)).performClick();
        // Settling lets the server reply, the toast and the list update happen before the next
        // check.
        StartApp.settle(500);
    }
}
