package com.zendaza.argo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.LoopJHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.stub.ArgoStandIn;

import org.jivesoftware.smack.SmackConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests and the example: starts the stand-in servers once per JVM with
 * the seed (system property argo.seed, else stubs/seed.json), points the app's settings at them and
 * signs the seed's user in, as sign-in would.
 */
public final class StandInHost {
    public static final String ME = "1000";
    public static final int WAIT_MILLIS = 30000;
    public static ArgoStandIn server;

    public static synchronized ArgoStandIn server() throws Exception {
        // A TLS handshake with the chat stand-in takes longer than Smack's 5 s on a busy machine:
        // the tests' connections and the app's get 30 s, and waits last as long.
        SmackConfiguration.setDefaultReplyTimeout(WAIT_MILLIS);
        if (server == null) {
            File keystore = new File("stubs/chat.jks");
            System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "argochat");
            server = new ArgoStandIn(new File(System.getProperty("argo.seed", "stubs/seed.json")));
            server.start(keystore, "argochat");
        } else {
            server.reset();
        }
        return server;
    }

    /** The settings sign-in leaves behind; call it from a test, after the app is created. */
    public static ArgoStandIn signIn() throws Exception {
        ArgoStandIn server = server();
        ArgoConstants.OAUTH_API_URL = server.baseUrl() + "/oauth/token";
        ArgoConstants.API_SERVER_URL = server.baseUrl() + "/api/";
        LoopJHelper.TRANSLATE_URL = server.baseUrl() + "/translate";
        ArgoConstants.OPENFIRE_URL = "127.0.0.1";
        ArgoConstants.OPENFIRE_PORT = String.valueOf(server.chatPort());
        ArgoConstants.CHAT_PASSWORD = server.state.chatPassword;
        Utils.putSharedPrefString(RuntimeEnvironment.getApplication().getString(R.string.pref_my_call_number), ME);
        return server;
    }

    /** Starts MainActivity and waits until its tabs show. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> main.get().findViewById(R.id.setting_menu_logout) != null);
        return main;
    }

    /** Starts the activity that the last one asked for, checking its class. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The names the friend list shows in the group. */
    public static List<String> names(Activity main, int group) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.expandable_user_list)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            names.add(((UserListItem) adapter.getChild(group, i)).getUserName());
        }
        return names;
    }

    /** Runs the main looper until the condition holds, while the servers answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out" + (server != null ? "; requests: " + server.requests : ""));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
