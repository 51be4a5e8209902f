/*
 * Tests UserListInviteActivity from its two entry points. One is the co-stars list that a card
 * opens after syncing follows. The other is the onboarding list that the walkthrough's Get started
 * opens, which reads the phone's address book. The AddressBook provider and a proxy SMS service
 * take the place of the device's contacts and texting, and Play.FacebookGraph gives a fixed Graph
 * reply. The helpers open the started screen and wait until the adapter count and the laid-out
 * rows both reach the expected number. Results are checked on toasts, the shadow SmsManager, the
 * top activity and the server's invite records.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnelio.ijump.service.InvitesService;
import com.telnelio.ijump.service.UserService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Inviting friends against the API stand-in: co-stars among the TelneLio friends, and the
 * address book during onboarding (by SMS and through Facebook, whose replies are played).
 */
@Config(shadows = Play.FacebookGraph.class)
public class InvitesTest extends ViewerSignedIn {
    private UserListInviteActivity mScreen;
    private ListView mList;

    /** Stands in for the phone's address book: Carol has a number, Dan only an email. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes the caller's projection as its columns, and addRow needs exactly
            // one value per column. So these rows fit only a four-column phone query and a
            // two-column email query.
            MatrixCursor c = new MatrixCursor(projection);
            // Phone numbers and emails are separate URIs, so the screen gets the contact with a
            // number from one query and the email-only contact from the other.
            if (uri.equals(CommonDataKinds.Phone.CONTENT_URI)) {
                c.addRow(new Object[] {1, "Carol Ng", "+15550001", null});
            } else if (uri.equals(CommonDataKinds.Email.CONTENT_URI)) {
                c.addRow(new Object[] {2, "dan@example.com"});
            }
            // Any other URI gets an empty cursor with the requested columns.
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's SMS service, which the platform's SmsManager asks for the subscription to use. */
    private static void phoneCanText() throws Exception {
        // ISms is an internal interface of the platform, so it is looked up by name and
        // implemented with a dynamic proxy.
        final Class<?> sms = Class.forName("com.android.internal.telephony.ISms");
        Object service = Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[] {sms}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // ServiceManager stores services as binders, so asBinder must give a real Binder.
                if (method.getName().equals("asBinder")) {
                    return new Binder();
                }
                // Every other call answers 1 where an int is expected, true where a boolean is
                // expected and null otherwise, so lookups such as the subscription to use get an
                // answer.
                return method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? (Object) true : null;
            }
        });
        // addBinderService is static, so it is invoked with a null target.
        Method add = ShadowServiceManager.class.getMethod("addBinderService", String.class, Class.class, IInterface.class);
        // The proxy is registered under the service name isms, which the platform's SmsManager
        // looks up.
        add.invoke(null, "isms", sms, service);
    }

    @BeforeClass
    public static void seed() {
        // The seed runs once per class. Both users are followed by the viewer, so the co-stars
        // list has two rows.
        sServer.addUser("alice", "alice@example.com", "secret2");
        sServer.addUser("bob", "bob@example.com", "secret3");
        sServer.follow("viewer", "alice");
        sServer.follow("viewer", "bob");
    }

    /** Opens the screen that was started. */
    private void open(int rows) {
        mScreen = Play.open();
        mList = mScreen.findViewById(R.id.listed_users);
        // row() and name() read child views, so it is not enough that the adapter holds the rows;
        // they must also be laid out.
        Play.until(() -> mList.getAdapter() != null && mList.getAdapter().getCount() == rows && mList.getChildCount() == rows);
    }

    /** Opens the co-stars list as a card's invite popup does: it syncs the latest follows first. */
    private void openCoStars() {
        startCoStars();
        open(2);
    }

    private void startCoStars() {
        // The follows sync is settled before the screen starts, so the follows are stored by the
        // time its list loads.
        new UserService.Builder(mApp).startSyncLatestFollows();
        Play.settle(UserService.class);
        // A plain activity is started only to launch the screen from, as the card's popup would
        // do.
        UserListInviteActivity.startVideoInviteJcOnly(Play.start(Activity.class), "hk1", "Beach day", sServer.url() + "/in/tok",
                sViewer, "viewer", false);
    }

    /** Opens the list as the walkthrough's Get started does. */
    private void openFromTheWalkthrough(int rows) {
        // Get started leads to the invite list during onboarding, and the row count depends on
        // what the address book gives.
        Play.start(NueActivity.class).findViewById(R.id.getStarted).performClick();
        open(rows);
    }

    /** Waits until the invites are sent and the screen closes. */
    private void untilSent() {
        Play.until(mScreen::isFinishing, InvitesService.class);
    }

    private View row(int position) {
        // Positions count on-screen rows, and every row fits on screen in these tests, so the
        // position equals the adapter index.
        return mList.getChildAt(position);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.fullname)).getText().toString();
    }

    @Test
    public void coStarsAreInvitedFromTheTelneLioFriends() {
        openCoStars();
        assertEquals("alice", name(0));
        // ico_jc must be visible on a followee's row.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ico_jc).getVisibility());

        // Tapping the name selects the row, and a selection is what makes the send action visible.
        row(0).findViewById(R.id.fullname).performClick();
        View send = mScreen.findViewById(R.id.action);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        untilSent();

        assertEquals(mScreen.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onboardingInvitesTheWholeAddressBook() throws Exception {
        // The fake address book is registered under the contacts authority, so the screen's
        // contact queries reach it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The SMS service must be registered before the screen sends, so that SmsManager can find
        // it.
        phoneCanText();
        // One row: the contact with a phone number is listed, and the email-only contact is not.
        openFromTheWalkthrough(1);
        assertEquals("Carol Ng", name(0));
        // This test opens no Facebook session, and the Facebook row must stay hidden.
        assertEquals(View.GONE, mScreen.findViewById(R.id.row_facebook).getVisibility());

        mScreen.findViewById(R.id.btn_select_all_contacts).performClick();
        TextView selected = mScreen.findViewById(R.id.total_contacts);
        assertEquals(View.VISIBLE, selected.getVisibility());
        // The counter shows how many contacts are selected, here the single listed one.
        assertEquals("1", selected.getText().toString());
        mScreen.findViewById(R.id.action).performClick();
        untilSent();

        // The app sends the invite through the multipart call, so the parameters are read from
        // there. Joining the parts gives back the whole text.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550001", sms.getDestinationAddress());
        // The text is the follow message, a space and an app link that ends in the viewer's id.
        assertEquals(mApp.getString(R.string.sms_follow) + " http://app-links.example/l/gi/" + sViewer,
                String.join("", sms.getParts()));
        assertEquals(mApp.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        // After sending, onboarding goes on to the main screen.
        assertEquals(AppStartPoint.class, Play.top().getClass());
    }

    @Test
    public void onboardingInvitesFacebookFriendsThroughFacebook() {
        // The address book is set up here too, so the phone contact takes row 0 and the Facebook
        // friends follow from row 1.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Facebook's login gave the user a session, and its Graph API lists two friends
        Session.openActiveSessionWithAccessToken(mApp, AccessToken.createFromExistingAccessToken("fb-of-viewer",
                new Date(System.currentTimeMillis() + 3600000L), null, AccessTokenSource.TEST_USER, null), null);
        // The Graph reply lists two friends in order. The first of them is expected right after
        // the phone contact.
        Play.FacebookGraph.sReply = "{\"data\":[{\"id\":\"7001\",\"name\":\"Fay Book\"},{\"id\":\"7002\",\"name\":\"Finn Book\"}]}";
        openFromTheWalkthrough(1);
        mScreen.findViewById(R.id.btn_select_all_facebook).performClick(); // shows them
        // Idling lets the friends request and the list update finish before the rows are read.
        Play.idle();
        assertEquals("Fay Book", name(1));
        mScreen.findViewById(R.id.btn_select_all_facebook).performClick(); // selects them

        // The session has ended since (logged out on Facebook): the invite logs in again
        Session.getActiveSession().closeAndClearTokenInformation();
        // The send finds no open session, so it starts a Facebook login first.
        mScreen.findViewById(R.id.action).performClick();
        Play.settle();
        // The first page answer completes that login with a fresh token.
        Play.facebookPageAnswers("fbconnect://success#access_token=fb-again&expires_in=3600");
        Play.settle();
        // The second page answer completes the request dialog with both friends as recipients. The
        // app then reports that invite to the server.
        Play.facebookPageAnswers("fbconnect://success?request=42&to%5B0%5D=7001&to%5B1%5D=7002");
        untilSent();

        List<JsonObject> invites = sServer.invites();
        // The server keeps invites in send order, so the last entry is the one from this test.
        JsonObject invite = invites.get(invites.size() - 1);
        assertEquals(sViewer, invite.get("inviter_id").getAsLong());
        JsonArray contacts = invite.getAsJsonArray("contacts");
        // The server starts a new contact at each name field, or at the first field when no
        // contact exists yet, so the contacts keep the order the app sent them in.
        assertEquals("7001", contacts.get(0).getAsJsonObject().get("fb_uid").getAsString());
        assertEquals("7002", contacts.get(1).getAsJsonObject().get("fb_uid").getAsString());
    }

    @Test
    public void anOnboardingUserWithoutContactsGoesStraightToTheApp() {
        // This test sets up no address book provider, and the list is expected to stay empty.
        openFromTheWalkthrough(0);
        // Settling lets the empty screen move on by itself.
        Play.settle();

        assertEquals(AppStartPoint.class, Play.top().getClass());
    }

    @Test
    public void typingANameNarrowsTheList() {
        openCoStars();

        ((EditText) mScreen.findViewById(R.id.keyword)).setText("b");
        // Idling lets the filter apply before the count.
        Play.idle();
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("bob", name(0));

        // Reset clears the keyword, and both followees come back.
        Play.click(mScreen, R.id.reset);
        assertEquals(2, mList.getAdapter().getCount());
    }

    @Test
    public void aNameTypedBeforeTheFriendsHaveLoadedNarrowsThemOnceLoaded() {
        List<Runnable> loads = new ArrayList<Runnable>();
        // Every AsyncTask is held instead of run, so the list loads only when the test runs the
        // held tasks.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        startCoStars();
        // The screen is taken without waiting for its list, which cannot load yet.
        mScreen = Play.open();
        ((EditText) mScreen.findViewById(R.id.keyword)).setText("b");
        // Running the held loads now makes the data arrive after the keyword, which is the order
        // this test is about.
        loads.forEach(Runnable::run);

        mList = mScreen.findViewById(R.id.listed_users);
        // Only the matching followee should be laid out once the filter is applied to the loaded
        // data.
        Play.until(() -> mList.getChildCount() == 1);
        assertEquals("bob", name(0));
    }
}
