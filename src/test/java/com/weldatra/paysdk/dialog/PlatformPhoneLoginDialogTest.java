/*
 * Drives the phone login dialog under Robolectric and checks its views, its entry in the key-1
 * dialog stack, the logo download, the send-code and register callbacks, countdown updates, both
 * dismissal paths and the window size. AppConfig and DialogManager are process-wide singletons, so
 * each test starts with a fresh activity, an emptied stack and no logo URL. Otherwise state would
 * leak between tests. Callback and listener invocations are recorded as strings in one list that
 * the assertions compare. Work posted to the main looper is run by idling it, and background work
 * is awaited by polling.
 */
package com.weldatra.paysdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weldatra.paysdk.callback.LoginCallback;
import com.weldatra.paysdk.config.AppConfig;
import com.weldatra.paysdk.utils.ResourceUtil;
import com.weldatra.paysdk.view.util.DialogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The Robolectric runner supplies Android framework classes on the JVM and leaves the main looper
 * and the system clock under test control.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformPhoneLoginDialogTest {
    /**
     * The send button's idle label, compared after show, after a zero countdown, after reset and
     * after the activity is recreated.
     */
    private static final String SEND_CODE_TEXT = "\u83b7\u53d6\u9a8c\u8bc1\u7801";

    /**
     * Holds every invocation in order, so a test can check both what was called and the trimmed
     * arguments.
     */
    private final List<String> calls = new ArrayList<>();
    private final LoginCallback callback = new LoginCallback() {
        @Override
        public void sendCode(String telnum) {
            calls.add("sendCode " + telnum);
        }

        @Override
        public void register(String account, String password) {
            calls.add("register " + account + " " + password);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit the dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialogs shown here land on the key-1 stack, as later assertions show. Clearing it
        // keeps entries from earlier tests out of the counts.
        DialogManager.getInstance(1).getDialogStack().clear();
        // Resets the shared logo URL, so one test's server address does not reach the next test.
        AppConfig.getInstance().setLogoUrl(null);
    }

    /**
     * Idling after show lets the fragment transaction commit, so the dialog's view exists before
     * any lookup.
     */
    private PlatformPhoneLoginDialog show(PlatformPhoneLoginDialog.Builder builder) {
        PlatformPhoneLoginDialog dialog = builder.show(activity, activity.getFragmentManager());
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * Resolves the id by name at runtime, so an unknown name gives id 0 and the lookup finds
     * nothing.
     */
    private <T extends View> T view(PlatformPhoneLoginDialog dialog, String name) {
        return dialog.getView().findViewById(ResourceUtil.getResourceId(activity, "id", name));
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about five seconds in all. Each round idles the
     * main looper so results posted from a background thread are delivered. The test fails if the
     * condition is still false at the end.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Matches the priority and the whole message exactly under the tag PlatformRegisterDialog, so
     * a trailing space counts.
     */
    private static boolean logged(int priority, String msg) {
        return ShadowLog.getLogsForTag("PlatformRegisterDialog").stream()
                .anyMatch(item -> item.type == priority && item.msg.equals(msg));
    }

    @Test
    public void showPutsDialogOnScreenAndOnStackOrLogsWithoutFragmentManager() {
        PlatformPhoneLoginDialog dialog = show(new PlatformPhoneLoginDialog.Builder());

        assertTrue(dialog.getDialog().isShowing());
        // Each id the dialog layout must provide; a missing one fails with that id as the
        // assertion message.
        for (String id : new String[] {"mch_iv_log", "edt_mc_platform_register_account", "edt_mc_platform_register_msg",
                "msg_mm", "rl_mch_register_phone_eye", "iv_mch_register_phone_eye", "btn_mc_platform_register",
                "btn_mc_platform_registertologin"}) {
            assertNotNull(id, view(dialog, id));
        }
        assertEquals(SEND_CODE_TEXT, this.<TextView>view(dialog, "msg_mm").getText().toString());
        // Exactly one entry: a single show pushes the dialog onto the key-1 stack once.
        assertEquals(List.of(dialog), DialogManager.getInstance(1).getDialogStack());

        // With a null fragment manager, show returns null, logs an error and leaves the stack at
        // its one earlier entry.
        assertNull(new PlatformPhoneLoginDialog.Builder().show(activity, null));
        assertTrue(logged(Log.ERROR, "show error : fragment manager is null."));
        assertEquals(1, DialogManager.getInstance(1).getDialogStack().size());

        // A separate controller lets the activity be recreated, as on a configuration change. The
        // test then checks that the fragment comes back under its tag, showing and with its idle
        // label.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        new PlatformPhoneLoginDialog.Builder().show(controller.get(), controller.get().getFragmentManager());
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        PlatformPhoneLoginDialog restored = (PlatformPhoneLoginDialog) activity.getFragmentManager().findFragmentByTag("PlatformRegisterDialog");
        assertTrue(restored.getDialog().isShowing());
        assertEquals(SEND_CODE_TEXT, this.<TextView>view(restored, "msg_mm").getText().toString());
    }

    @Test
    public void logoIsDownloadedFromAppConfigUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 PNG served locally. Its width of 7 is checked later to show the bitmap was
        // decoded from this response.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which getAddress reads back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            // The declared length equals the PNG size, so the client receives one complete body.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            AppConfig.getInstance().setLogoUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
            ImageView logo = view(show(new PlatformPhoneLoginDialog.Builder()), "mch_iv_log");

            // The logo arrives asynchronously, so the test waits until the placeholder is replaced
            // by a BitmapDrawable.
            await(() -> logo.getDrawable() instanceof BitmapDrawable);
            assertEquals(7, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        } finally {
            // Stops at once, also when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void malformedLogoUrlLogsFailureAndKeepsPlaceholder() throws Exception {
        // An unparseable URL must lead to an info-level log. The logo keeps its non-null,
        // non-bitmap placeholder and nothing is thrown.
        AppConfig.getInstance().setLogoUrl("not a url");
        ImageView logo = view(show(new PlatformPhoneLoginDialog.Builder()), "mch_iv_log");

        // The expected message ends in a space and is matched exactly by logged.
        await(() -> logged(Log.INFO, "\u4e0b\u8f7dlogo\u5931\u8d25 "));
        assertNotNull(logo.getDrawable());
        assertFalse(logo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void sendCodeTapDisablesButtonAndSendsTrimmedPhone() {
        // This builder sets no register listener, and a tap then leaves the button enabled.
        TextView unheard = view(show(new PlatformPhoneLoginDialog.Builder()), "msg_mm");
        unheard.performClick();
        assertTrue(unheard.isEnabled());

        PlatformPhoneLoginDialog dialog = show(new PlatformPhoneLoginDialog.Builder().setRegisterListener(callback));
        // The spaces around the number must be trimmed before it reaches sendCode.
        this.<EditText>view(dialog, "edt_mc_platform_register_account").setText(" 15500001111 ");
        TextView send = view(dialog, "msg_mm");

        send.performClick();

        assertFalse(send.isEnabled());
        assertEquals(List.of("sendCode 15500001111"), calls);
    }

    @Test
    public void countdownShowsSecondsUntilZeroAndResetEnablesSendButton() throws Exception {
        PlatformPhoneLoginDialog dialog = show(new PlatformPhoneLoginDialog.Builder().setRegisterListener(callback));
        TextView send = view(dialog, "msg_mm");

        // The countdown text is delivered from a non-main thread and joined. The label is read
        // only after the main looper is idled, so any update posted there has run.
        Thread timer = new Thread(() -> dialog.sendCountdown("59"));
        timer.start();
        timer.join();
        ShadowLooper.idleMainLooper();
        assertEquals("59", send.getText().toString());
        assertFalse(send.isEnabled());

        // Text "0" ends the countdown: the label returns to its idle text and the button is
        // enabled again.
        dialog.sendCountdown("0");
        ShadowLooper.idleMainLooper();
        assertEquals(SEND_CODE_TEXT, send.getText().toString());
        assertTrue(send.isEnabled());

        // The tap disables the button again. resetSendButton then restores the idle label and
        // enabled state without any looper idle.
        send.performClick();
        assertFalse(send.isEnabled());
        dialog.resetSendButton();
        assertEquals(SEND_CODE_TEXT, send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void loginTapRegistersTrimmedFieldsOncePerSecond() {
        PlatformPhoneLoginDialog dialog = show(new PlatformPhoneLoginDialog.Builder().setRegisterListener(callback));
        // The account has a trailing space and the code a leading space; both must be trimmed in
        // the register call.
        this.<EditText>view(dialog, "edt_mc_platform_register_account").setText("15500001111 ");
        this.<EditText>view(dialog, "edt_mc_platform_register_msg").setText(" 4321");
        View login = view(dialog, "btn_mc_platform_register");

        // Both taps happen at the same simulated time, because Robolectric's clock does not
        // advance by itself, and only the first one reaches register.
        login.performClick();
        login.performClick();
        assertEquals(List.of("register 15500001111 4321"), calls);

        // Exactly one second later a tap is accepted again, which gives the second call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        login.performClick();
        assertEquals(2, calls.size());
    }

    @Test
    public void switchTapLeavesStackDismissesAndCallsClickListener() {
        // Without a click listener, a tap on the switch button leaves the dialog showing and on
        // the stack.
        PlatformPhoneLoginDialog plain = show(new PlatformPhoneLoginDialog.Builder());
        view(plain, "btn_mc_platform_registertologin").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(plain.getDialog().isShowing());

        PlatformPhoneLoginDialog dialog = show(new PlatformPhoneLoginDialog.Builder().setClickListener(v -> calls.add("switch")));
        view(dialog, "btn_mc_platform_registertologin").performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isAdded());
        // Only the dismissed dialog left the stack; the earlier plain dialog is still its one
        // entry.
        assertEquals(List.of(plain), DialogManager.getInstance(1).getDialogStack());
        assertEquals(List.of("switch"), calls);
    }

    @Test
    public void backKeyLeavesStackDismissesAndCallsKeyListener() {
        PlatformPhoneLoginDialog dialog = show(new PlatformPhoneLoginDialog.Builder()
                .setKeyListener((d, keyCode, event) -> calls.add("key " + keyCode)));
        // The dialog's key listener is read from the framework field mOnKeyListener, so key events
        // can be fed to it directly.
        DialogInterface.OnKeyListener onKey = ReflectionHelpers.getField(dialog.getDialog(), "mOnKeyListener");

        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        // A non-back key returns false and leaves the dialog up. The host key listener is not
        // called, since calls ends up holding only the back entry.
        assertFalse(onKey.onKey(dialog.getDialog(), KeyEvent.KEYCODE_ENTER, enter));
        assertTrue(dialog.getDialog().isShowing());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back returns true, dismisses the dialog, empties the stack and passes the key code to
        // the host key listener.
        assertTrue(onKey.onKey(dialog.getDialog(), KeyEvent.KEYCODE_BACK, back));
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isAdded());
        assertTrue(DialogManager.getInstance(1).getDialogStack().isEmpty());
        assertEquals(List.of("key " + KeyEvent.KEYCODE_BACK), calls);
    }

    @Test
    public void windowSizeFollowsScreenShape() {
        // At mdpi the density is 1, so pixel sizes equal dp values. A new activity is built so
        // that it picks up the qualifiers.
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-port-mdpi");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager.LayoutParams portrait = show(new PlatformPhoneLoginDialog.Builder()).getDialog().getWindow().getAttributes();
        // A 400 by 800 dp portrait screen gives a 312 by 306 pixel window, and the landscape case
        // below expects 340 by 352.
        assertEquals(312, portrait.width);
        assertEquals(306, portrait.height);

        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land-mdpi");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager.LayoutParams landscape = show(new PlatformPhoneLoginDialog.Builder()).getDialog().getWindow().getAttributes();
        assertEquals(340, landscape.width);
        assertEquals(352, landscape.height);
    }
}
