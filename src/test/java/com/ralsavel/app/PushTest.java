/*
 * Robolectric tests of push messaging: the registration id stored per app version, GCM broadcasts
 * turned by GCMIntentService into notifications and display-message broadcasts, and posts opened
 * by id as a notification hands them on. The push and deliver helpers build a broadcast with the
 * app's package name as category, send it, and then run the service the receiver started, so each
 * test sees what the service produced. displayedMessages reads back every DISPLAY_MESSAGE_ACTION
 * broadcast that the shadow application recorded, in the order sent. Registrations are counted
 * from MainActivity's log lines rather than from preferences, so a repeated save shows up.
 */
package com.ralsavel.app;

import android.app.Application;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralsavel.app.utils.CommonUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /**
     * The Robolectric application used by every helper; its shadow records broadcasts, started
     * services and started activities across the whole test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts log entries under MainActivity.TAG whose message begins with "Saving regId", that is,
     * how often an id was saved. A first start plus a start after the version bump gives 2.
     */
    private int registrations() {
        int saved = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            saved += item.msg.startsWith("Saving regId") ? 1 : 0;
        }
        return saved;
    }

    @Test
    public void registersOnFirstStartAndAgainOnlyForANewAppVersion() {
        // Opens the same private preferences file the activity writes by name, so the test can
        // wait on the stored id and the stored version.
        final SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        MainActivity main = startApp();
        // Registration finishes asynchronously, so the test polls for the id key instead of
        // asserting straight after start.
        waitFor("the registration to be stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.contains(MainActivity.PROPERTY_REG_ID);
            }
        });
        final String regId = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
        // The stored version is expected to be 1 here and to follow versionCode once it is raised
        // below.
        assertEquals(1, prefs.getInt("appVersion", 0));
        // The id must also reach the test server's device list through add_device before the
        // restarts below.
        waitFor("add_device to record the id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.devices().contains(regId);
            }
        });

        // The next start finds the id; a new version registers again (tasks run one after another,
        // so a second start's registration would be saved before the third's).
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        // Raising versionCode in the shadow package manager makes the next start find a stored
        // version that no longer matches.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        waitFor("the registration for version 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits on the stored version because the save happens off the main
                // thread.
                return prefs.getInt("appVersion", 0) == 2;
            }
        });
        // Exactly two saves are allowed: the first start and the version-2 start. The second
        // start, still at version 1, must reuse the stored id.
        assertEquals(2, registrations());
    }

    private Intent push(String action) {
        // Builds an intent for the given GCM action, with the app's package name as its category.
        return new Intent(action).addCategory(app.getPackageName());
    }

    /** Delivers a GCM broadcast as the push service does and runs the service it starts. */
    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling the main looper lets the receiver run and start the service; without it
        // getNextStartedService would return null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Checks that the receiver handed off to GCMIntentService before that service is run.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // A freshly created service handles the started intent on this thread, so its effects are
        // visible as soon as deliver returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    /**
     * Collects the EXTRA_MESSAGE of each DISPLAY_MESSAGE_ACTION broadcast in send order; the GCM
     * broadcasts sent by deliver are skipped.
     */
    private List<String> displayedMessages() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(intent.getAction())) {
                messages.add(intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
            }
        }
        return messages;
    }

    @Test
    public void aPushedMessageNotifiesAndItsTapOpensThePost() throws Exception {
        // post_id is sent as the string "133", but the intent behind the tap must carry it as the
        // int 133.
        deliver(push("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "New on RalsaVel").putExtra("post_id", "133"));
        assertTrue(displayedMessages().contains("New on RalsaVel"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is where the test expects the message notification.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.petflow_default_image, notification.icon);
        assertEquals("RalsaVel", shadowOf(notification).getContentTitle());
        // Sending the content PendingIntent starts its activity, which the shadow records as the
        // next started activity.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(133, tap.getIntExtra("post_id", 0));

        // The detail activity built from the tap intent shows post 133's title only after its load
        // finishes, hence the wait.
        final PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, tap).setup().get();
        waitFor("the post's title", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) detail.findViewById(R.id.postTitleTextView)).getText().toString()
                        .equals("Keeping Pets Calm During Fireworks");
            }
        });
    }

    @Test
    public void deletedMessagesErrorsAndUnregistrationAreShown() {
        // Four deliveries: a deleted-messages notice with a count of 3, a non-recoverable
        // registration error, a recoverable one, and an unregistration. Each must yield exactly
        // one display message, in this order.
        deliver(push("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        deliver(push("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "INVALID_SENDER"));
        deliver(push("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        deliver(push("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "old-id"));

        // The expected texts are formatted from the app's own string resources (gcm_deleted with
        // 3, for example), so the assertion follows any change of wording in the resources.
        assertEquals(Arrays.asList(
                app.getString(R.string.gcm_deleted, 3),
                app.getString(R.string.gcm_error, "INVALID_SENDER"),
                app.getString(R.string.gcm_recoverable_error, "SERVICE_NOT_AVAILABLE"),
                app.getString(R.string.gcm_unregistered)), displayedMessages());
    }

    /** The post screen for a pushed post's id, as a notification hands it on. */
    private static NewPostActivity openPost(String postId) {
        // The id travels as a string extra named post_id, and the activity is fully set up before
        // it is returned.
        return Robolectric.buildActivity(NewPostActivity.class, new Intent().putExtra("post_id", postId)).setup().get();
    }

    private static void waitForTitle(Activity activity, final String title) {
        // The view is looked up once, so the poll below depends on the activity keeping the same
        // title view across reloads.
        final TextView titleView = (TextView) activity.findViewById(R.id.postTitleTextView);
        waitFor("the post " + title, () -> title.equals(titleView.getText().toString()));
    }

    @Test
    public void aPostOpenedByIdMovesOnAndBack() throws Exception {
        // no such post: next and share do nothing
        NewPostActivity missing = openPost("999");
        // Post 999 is not on the test server, so the activity reports it with this toast.
        waitFor("the error toast", () -> "post not found".equals(ShadowToast.getTextOfLatestToast()));
        // A mail activity that accepts ACTION_SEND of text/plain is registered so that a share
        // intent would resolve. The empty started-activity queue then shows that share was
        // suppressed, not merely unresolvable.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        missing.findViewById(R.id.button_next).performClick();
        shadowOf(missing).clickMenuItem(R.id.action_share);
        assertNull(shadowOf(missing).getNextStartedActivity());

        // the last post has no next; back to the one before, next works again
        NewPostActivity last = openPost("101");
        waitForTitle(last, "City Shelter Extends Weekend Adoption Hours");
        // Post 101 is expected to have no next post, so the next button stays disabled.
        assertFalse(last.findViewById(R.id.button_next).isEnabled());
        // Previous reloads within the same activity, and next must become enabled again.
        shadowOf(last).clickMenuItem(R.id.action_previous);
        waitForTitle(last, "Five Pantry Staples for Quick Weeknight Dinners");
        assertTrue(last.findViewById(R.id.button_next).isEnabled());

        // from a post without a gallery to one with it: the gallery list shows
        NewPostActivity post = openPost("121");
        waitForTitle(post, "Guide Dog Puppies Start Their Training");
        // Post 121 has no gallery; moving next to a post with one must make the gallery list
        // visible again.
        post.findViewById(R.id.button_next).performClick();
        waitForTitle(post, "A Week of Meals From One Roast Chicken");
        assertEquals(View.VISIBLE, post.findViewById(R.id.galleryListView).getVisibility());
    }
}
