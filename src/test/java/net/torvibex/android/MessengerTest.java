/*
 * Tests of the messages tab, the chat screen and the chat's routes to the complaint and profile
 * screens, run against the stub server. messagesTab selects the tab and waits for its first load,
 * openChat taps a row and launches the chat it starts, and messages waits for a chat's first load.
 * row scrolls a position into view before reading its holder, and send types text and taps send.
 * Server expectations are checked under the state's monitor through user, which returns null for
 * an unknown uid.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import net.torvibex.android.models.Chat;
import net.torvibex.android.views.MessagesAdapter;

import stubserver.State;

/** The messages tab, the chat, and complaint/profile from the chat (seed: chats 100↔102, 100↔1 read-only). */
public class MessengerTest extends AppTest {

    private static final String ALEX = "alex@example.com";

    // Jobs

    @Test
    public void messagesTabListsChatsNewestFirstAndOpensOne() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        // Two seeded chats: the one with uid 102, with two unread, then the read-only support
        // chat, whose counter is also shown.
        RecyclerView list = messagesTab(main);
        assertEquals(2, list.getAdapter().getItemCount());
        View maria = row(list, 0), support = row(list, 1);
        assertTrue(text(maria, R.id.name).startsWith("Maria"));
        assertEquals("Are you in Montreal next week?", text(maria, R.id.last_message));
        assertEquals("2", text(maria, R.id.counter));
        assertTrue(text(maria, R.id.time).length() > 0);
        assertEquals("Support", text(support, R.id.name));
        assertEquals(View.VISIBLE, support.findViewById(R.id.counter).getVisibility());

        maria.performClick();
        Intent intent = nextStarted(main);
        assertEquals(SEEDED_UID, intent.getLongExtra("user_id", 0));
        // The started intent carries the seeded uid and a serialized Chat for uid 102.
        assertEquals(102, ((Chat) intent.getSerializableExtra("chat")).getUserId());
        // Opening the chat marks it read, so after a refresh the list hides its counter.
        messages(launch(intent));
        pull(main.findViewById(R.id.swipe_refresh));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.counter).getVisibility());
    }

    @Test
    public void chatReadsSendsAndReturnsOk() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        RecyclerView list = messagesTab(main);
        MessagesChatActivity chat = openChat(main, list, 0);
        RecyclerView messages = messages(chat);
        assertEquals("Hi Maria!", text(row(messages, 0), R.id.message));
        assertEquals("Are you in Montreal next week?", text(row(messages, 2), R.id.message));
        // The two messages read in this chat are taken off the navigation badge; the support
        // chat's one unread is left.
        waitFor(() -> find(main, BottomNavigationView.class).getBadge(R.id.navigation_messages).getNumber() == 1);
        synchronized (server.state()) {
            assertEquals(0, user(SEEDED_UID).chats.get(102L).counter);
        }

        send(chat, "Yes, see you there");
        // A sent message appears as the fourth row and is added to the other side's copy of the
        // chat on the server, where its counter becomes 1.
        waitFor(() -> messages.getAdapter().getItemCount() == 4);
        assertEquals("Yes, see you there", text(row(messages, 3), R.id.message));
        synchronized (server.state()) {
            State.Chat theirs = user(102).chats.get(SEEDED_UID);
            assertEquals(1, theirs.counter);
            assertEquals(4, theirs.messages.size());
            assertEquals("Yes, see you there", theirs.messages.get(3).text);
        }

        // Leaving the chat returns RESULT_OK; handing that result to the main screen makes the
        // list show the sent text with a "You: " prefix.
        chat.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        shadowOf(main).receiveResult(chat.getIntent(), Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        waitFor(() -> text(row(list, 0), R.id.last_message).equals("You: Yes, see you there"));
    }

    @Test
    public void chatMenuComplainsAndPhotoOpensProfile() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        MessagesChatActivity chat = openChat(main, messagesTab(main), 0);
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_complain));
        // The complaint action opens ProfileComplainActivity for uid 102.
        menu.performIdentifierAction(R.id.action_complain, 0);
        Intent complain = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileComplainActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals(102, complain.getLongExtra("profile_id", 0));
        launch(complain);

        // Tapping the toolbar photo opens that user's profile, with the seeded uid as user_id.
        chat.findViewById(R.id.toolbar_photo).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(SEEDED_UID, profile.getLongExtra("user_id", 0));
        assertEquals(102, profile.getLongExtra("profile_id", 0));
        ProfileActivity shown = launch(profile);
        settle();
        // The profile's message button starts a chat screen again for the same user.
        shown.findViewById(R.id.action_message).performClick();
        // Opened as a new chat, it still shows the existing one's history
        assertEquals(3, messages(launch(nextStarted(shown))).getAdapter().getItemCount());
    }

    // Rules

    @Test
    public void sentAndReceivedSidesAndGifts() throws Exception {
        synchronized (server.state()) {
            // A message from uid 102 of type 3, named gift here, whose text is an image path; it
            // becomes the fourth row.
            State.Message gift = new State.Message();
            gift.sid = 102;
            gift.type = 3;
            gift.text = "127.0.0.1/gift.png";
            gift.time = System.currentTimeMillis() / 1000;
            user(SEEDED_UID).chats.get(102L).messages.add(gift);
        }
        MainActivity main = startSignedIn(ALEX);
        RecyclerView messages = messages(openChat(main, messagesTab(main), 0));
        // Rows sent by the seeded account sit at END, received ones at START.
        assertEquals(Gravity.END, side(row(messages, 0)));
        assertEquals(Gravity.START, side(row(messages, 1)));
        View gift = row(messages, 3);
        assertEquals(Gravity.START, side(gift));
        // The gift row shows its image and hides the text view; plain text rows hide the image.
        assertEquals(View.VISIBLE, gift.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, gift.findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, row(messages, 2).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void htmlEncodedTextIsStoredEncodedAndShownAsWritten() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        RecyclerView list = messagesTab(main);
        MessagesChatActivity chat = openChat(main, list, 0);
        RecyclerView messages = messages(chat);
        // Mixes markup characters, an already-encoded entity, both quote kinds and a newline.
        String written = "<3 & &lt; \"hi\" 'x'\nbye";
        send(chat, written);
        waitFor(() -> messages.getAdapter().getItemCount() == 4);
        assertEquals(written, text(row(messages, 3), R.id.message));
        synchronized (server.state()) {
            // The server stores each character encoded once, so the written "&lt;" becomes
            // "&amp;lt;". The newline is kept, and the chat shows the text as written.
            assertEquals("&lt;3 &amp; &amp;lt; &quot;hi&quot; &#39;x&#39;\nbye", user(102).chats.get(SEEDED_UID).messages.get(3).text);
        }
        chat.onBackPressed();
        shadowOf(main).receiveResult(chat.getIntent(), Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        // The chat list also shows the decoded text after the "You: " prefix.
        waitFor(() -> text(row(list, 0), R.id.last_message).equals("You: " + written));
    }

    @Test
    public void firstMessageFromMutualsCreatesTheChatThenAppends() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_likes);
        waitFor(() -> find(main, TabLayout.class) != null);
        find(main, TabLayout.class).getTabAt(1).select();
        waitFor(() -> main.findViewById(R.id.mutuals) != null
                && ((RecyclerView) main.findViewById(R.id.mutuals)).getAdapter().getItemCount() == 1);
        // The mutual has no chat yet, so the chat opens empty and shows the splash.
        row(main.findViewById(R.id.mutuals), 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message).performClick();
        MessagesChatActivity chat = launch(nextStarted(main));
        RecyclerView messages = messages(chat);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.splash).getVisibility());

        send(chat, "Hello Sofia");
        // The first send creates the chat, which hides the splash; the second one is appended to
        // it.
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, chat.findViewById(R.id.splash).getVisibility());
        send(chat, "Are you there?");
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        synchronized (server.state()) {
            List<State.Message> mine = user(SEEDED_UID).chats.get(103L).messages;
            assertEquals(2, mine.size());
            // Both sides' chats share one message list object on the server, and the recipient's
            // counter counts both messages.
            assertTrue(mine == user(103).chats.get(SEEDED_UID).messages);
            assertEquals(2, user(103).chats.get(SEEDED_UID).counter);
        }
    }

    @Test
    public void unfilledProfileGetsFillDialogExceptInReadOnlyChatAndEmptyListShowsSplash() throws Exception {
        synchronized (server.state()) {
            // cityId 0 marks the profile unfilled before the main screen starts.
            user(SEEDED_UID).cityId = 0;
        }
        MainActivity main = startSignedIn(ALEX);
        RecyclerView list = messagesTab(main);
        // A normal chat is blocked by the fill dialog, and no chat screen is started.
        row(list, 0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The read-only support chat still opens: its one message is shown, the compose bar is
        // hidden and there is no complaint action.
        MessagesChatActivity support = openChat(main, list, 1);
        assertEquals(1, messages(support).getAdapter().getItemCount());
        assertEquals(View.GONE, support.findViewById(R.id.compose).getVisibility());
        assertNull(((Toolbar) support.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_complain));
        support.findViewById(R.id.toolbar_photo).performClick();
        // In this chat the photo tap opens no profile.
        assertNull(shadowOf(support).getNextStartedActivity());

        synchronized (server.state()) {
            user(SEEDED_UID).chats.clear();
        }
        // With no chats on the server, a refresh empties the list and shows the splash.
        pull(main.findViewById(R.id.swipe_refresh));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void sendRefusedByServerForUnfilledProfileShowsFillDialog() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        MessagesChatActivity chat = openChat(main, messagesTab(main), 0);
        RecyclerView messages = messages(chat);
        synchronized (server.state()) {
            // The profile becomes unfilled only after the chat is open, so the refusal comes from
            // the server on send.
            user(SEEDED_UID).cityId = 0;
        }
        send(chat, "Hello");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The refused message is not added on either side, and both stay at three.
        assertEquals(3, messages.getAdapter().getItemCount());
        synchronized (server.state()) {
            assertEquals(3, user(102).chats.get(SEEDED_UID).messages.size());
        }
    }

    @Test
    public void failedLoadsStopTheirSpinners() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        RecyclerView list = messagesTab(main);
        server.stop();
        // The refresh fails against the stopped server.
        pull(main.findViewById(R.id.swipe_refresh));
        // A chat whose first load fails hides its progress bar
        messages(openChat(main, list, 0));
    }

    @Test
    public void clearedChatShowsNoMessages() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        RecyclerView messages = messages(openChat(main, messagesTab(main), 0));
        ((MessagesAdapter) messages.getAdapter()).clear();
        settle();
        assertEquals(0, messages.getChildCount());
    }

    // Helpers

    private State.User user(long uid) {
        return server.state().users.get(uid);
    }

    /** Selects the messages tab and waits for its first load. */
    private static RecyclerView messagesTab(MainActivity main) {
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_messages);
        // Waits for the progress bar instead of rows, so an empty result also counts as loaded.
        waitFor(() -> main.findViewById(R.id.chats) != null
                && main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return main.findViewById(R.id.chats);
    }

    /** Taps a chat row and opens the chat the list starts. */
    private static MessagesChatActivity openChat(MainActivity main, RecyclerView list, int position) throws Exception {
        row(list, position).performClick();
        return launch(nextStarted(main));
    }

    /** The chat's message list once loaded. */
    private static RecyclerView messages(MessagesChatActivity chat) {
        waitFor(() -> chat.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return chat.findViewById(R.id.messages);
    }

    private static void send(MessagesChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.compose_message)).setText(text);
        chat.findViewById(R.id.compose_send).performClick();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // the list is scrolled and settled first.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The side a message bubble sits on. */
    private static int side(View row) {
        // RELATIVE_HORIZONTAL_GRAVITY_MASK keeps the horizontal bits together with the relative
        // flag, so the result can equal Gravity.START or Gravity.END.
        return ((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }
}
