/*
 * Robolectric tests of one-to-one messaging, using PeopleApp's helpers and a server started before
 * each test. In the first test the messaging service is bound and SAM logs in. SAM opens the inbox
 * and the conversation with KIM and sends a reply, which shows once it has made its way back. SAM
 * then logs out, KIM logs in, and KIM's inbox lists SAM with that reply as the conversation's
 * latest message. The second test opens the inbox with no user and expects the log-in prompt and
 * no conversations.
 */
package com.pelnenix.bearing.client.eventguide.people;

import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.click;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.open;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.people.PeopleApp.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * One-to-one messages between the People Forum's attendees (nx://inbox, nx://sendMessage), through the messaging
 * server and PubNub (their stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MessagingTest {

    @Before
    public void startServer() throws Exception {
        PeopleApp.startServer();
    }

    @Test
    public void messageSentByOneUserReachesTheOthersInbox() throws Exception {
        GuideActivity guide = (GuideActivity) PeopleApp.openEvent();
        // The messaging service is bound before the login, so it is running when the user's
        // messages are fetched.
        ServiceHost.bind(MessagingService.class);
        PeopleApp.logIn(PeopleApp.SAM);

        Activity inbox = open(guide, "nx://inbox");
        // Waits for both the sender and the message text, so the list has loaded its content and
        // not just the sender.
        until(inbox, () -> screen(inbox).contains("Kim Nakamura") && screen(inbox).contains("Welcome to the forum, Sam!"));
        click(inbox, "Welcome to the forum, Sam!");
        Activity conversation = PeopleApp.follow(inbox);
        until(conversation, () -> screen(conversation).contains("Welcome to the forum, Sam!"));
        ((EditText) conversation.findViewById(R.id.message_content)).setText("See you at the keynote, Kim");
        conversation.findViewById(R.id.send_button).performClick();
        // The sent text shows in the conversation only after the round trip through the messaging
        // channel.
        until(conversation, () -> screen(conversation).contains("See you at the keynote, Kim"));    // back from PubNub
        conversation.finish();
        // Both screens are closed, so the activity the log-out starts is the next one follow picks
        // up.
        inbox.finish();

        guide.logOut();
        // The log-out completes asynchronously, so the test waits for the authentication state
        // before going on.
        until(guide, () -> !AuthenticationHelper.isAuthenticated());
        Activity home = PeopleApp.follow(guide);        // the log-out goes back to the event guide
        PeopleApp.logIn(PeopleApp.KIM);
        Activity kimsInbox = open(home, "nx://inbox");
        // The inbox lists a conversation by its other party and its latest message: the reply SAM
        // just sent.
        until(kimsInbox, () -> screen(kimsInbox).contains("Sam Rivera") && screen(kimsInbox).contains("See you at the keynote, Kim"));
        assertFalse(screen(kimsInbox).contains("Welcome to the forum, Sam!"));      // the conversation's last message
    }

    // ---- rules the jobs rest on

    @Test
    public void inboxAsksTheUserToLogIn() throws Exception {
        Activity guide = PeopleApp.openEvent();
        ServiceHost.bind(MessagingService.class);

        Activity inbox = open(guide, "nx://inbox");
        until(inbox, () -> screen(inbox).contains(inbox.getString(R.string.my_messages_log_in_prompt)));
        assertTrue(screen(inbox).contains(inbox.getString(R.string.universal_login_action)));
        // Gives a late-loading list time to appear, so the absence check below is meaningful.
        StartApp.settle(500);
        // No conversation is listed for a logged-out user.
        assertFalse(screen(inbox).contains("Kim Nakamura"));
    }
}
