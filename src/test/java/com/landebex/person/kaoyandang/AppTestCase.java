package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.GraduateServer;

import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh in-process backend stand-in, with the app's global state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected GraduateServer server;
    private HttpServer fake;

    @Before
    public void startBackend() throws Exception {
        server = GraduateServer.start(0);
        Define.BASEURL = server.baseUrl();
        Define.BASEADDR = server.baseUrl();
        GlobalConstantHolder.initialAllDatas();
        GlobalConstantHolder.allActivities.clear();
        // As MainActivity does, for screens that tests open on their own.
        Define.initImageLoader(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        if (MainActivity.timer != null) {
            MainActivity.timer.cancel();
        }
        server.stop();
        if (fake != null) {
            fake.stop(0);
        }
    }

    /** Points the app at a server that answers every call with this text, for replies the backend never gives. */
    protected void answerAll(String reply) throws IOException {
        if (fake != null) {
            fake.stop(0);
        }
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        Define.BASEURL = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
    }

    /** Runs the main looper until the condition holds; the app's work runs on its own threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers an account on the backend and returns its user id. */
    protected static String register(String phone, String email, String pwd) throws Exception {
        JSONObject reply = BaseDataService.userRegister(phone, email, pwd);
        assertEquals(100, reply.getInt("code"));
        return reply.getString("userId");
    }

    /** Registers and logs in an account as the app does after a login, and returns its user id. */
    protected static String loggedInUser() throws Exception {
        register("13800000000", "user@example.com", "secret1");
        JSONObject reply = BaseDataService.userLogin("13800000000", "secret1");
        GlobalConstantHolder.USER_ID = reply.getString("userId");
        GlobalConstantHolder.token = reply.getString("token");
        GlobalConstantHolder.ifIsLoginedState = true;
        return GlobalConstantHolder.USER_ID;
    }

    /** Buys the paper for the user with a new ticket, as paying by ticket on the buy screen does. */
    protected void buyWithTicket(String userId, String paperId) throws Exception {
        String ticketId = server.addTicket(userId, null);
        String orderNo = BaseDataService.toBuy(userId, paperId, 3).getString("orderNo");
        assertEquals(100, BaseDataService.freeAdmissionPay(userId, paperId, ticketId, orderNo).getInt("code"));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the picker of a row and taps the entry with that name. */
    protected static void pick(Activity screen, int row, String name) {
        screen.findViewById(row).performClick();
        final ListView[] choices = new ListView[1];
        waitUntil(name, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
                return false;
            }
            choices[0] = (ListView) shadowOf((AlertDialog) dialog).getView();
            return position(choices[0], name) >= 0;
        });
        int at = position(choices[0], name);
        choices[0].performItemClick(null, at, at);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected static Intent nextStarted() {
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the step and waits for that toast; the progress dialog the step left must be closed by then. */
    protected static void closesWithToast(String toast, Runnable step) {
        ShadowToast.reset();
        step.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitForToast(toast);
        assertFalse("the dialog is still showing", dialog.isShowing());
    }
}
