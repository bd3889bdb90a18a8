/*
 * Drives the SDK's screens in a Robolectric activity against a MockWebServer. Each test queues one
 * reply per expected request and checks the decoded form body each request sent. Every test begins
 * with init, whose user/info request takes the first queued reply, so each screen later sees
 * player1 with phone 13800001234. Replies are posted from a worker thread, so steps that reach the
 * server are followed by settle; clicks that send nothing only idle the looper. Requests are
 * checked in arrival order, because takeRequest hands them out that way.
 */
package com.lanrenia.welfareh5sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanrenia.welfareh5sdk.api.WelfateApi;
import com.lanrenia.welfareh5sdk.data.pwd.UpdateCoinPwdBean;
import com.lanrenia.welfareh5sdk.helper.CacheHelper;
import com.lanrenia.welfareh5sdk.ui.fragment.phone.BindPhoneFragment;
import com.lanrenia.welfareh5sdk.ui.fragment.phone.BindPhoneTipFragment;
import com.lanrenia.welfareh5sdk.ui.fragment.pwd.ChangeCoinPwdFragment;
import com.lanrenia.welfareh5sdk.ui.fragment.pwd.ChangeCoinPwdVerifyFragment;
import com.lanrenia.welfareh5sdk.utils.RUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The screens as a game opens them, against a local server on the port of sdk7477_base_url.
 */
@RunWith(RobolectricTestRunner.class)
public class WelfareSdkTest {
    private static final String B = "sdk7477_binding_phone_";
    private static final String P = "sdk7477_pay_change_coin_pwd_";
    /**
     * V extends P, so the phone-check screen's names carry the pay-password prefix plus verify_.
     */
    private static final String V = P + "verify_";
    /**
     * JUnit makes one instance per test, so each test gets a fresh server, and stop frees the
     * fixed port for the next.
     */
    private final MockWebServer server = new MockWebServer();
    private FragmentActivity activity;
    private String startSent;

    @Before
    public void start() throws Exception {
        // A fixed port, because the SDK's base URL names it; starting fails if the port is already
        // taken.
        server.start(8477);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Queued before init, since init's request goes out as soon as its thread starts.
        answer(0, "{\"username\":\"player1\",\"phone\":\"13800001234\"}");
        WelfateApi.getApi().init(activity, "token-1");
        // Lets the user/info callback fill the cache before the test body runs.
        settle();
        // Taking init's request here keeps every later sent call aligned with its own request.
        startSent = sent("/user/info");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void answer(int code, String data) {
        // msg echoes the code, so answer(1, ...) gives 服务器：错误1, which a test expects to see under
        // a field.
        server.enqueue(new MockResponse().setBody("{\"code\":" + code + ",\"msg\":\"服务器：错误" + code + "\",\"data\":" + data + "}"));
    }

    private String sent(String path) throws Exception {
        // Waits up to 5 seconds; if nothing was sent, request is null and the next line fails the
        // test.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        // The controller encodes +86 as %2B86. Decoding the whole body restores +86, so expected
        // bodies read as plain text.
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    /** Waits for the server's answer to reach the main looper, then runs it. */
    private static void settle() throws InterruptedException {
        // Polls at most 500 times 10 ms, about 5 seconds, until the worker has posted something.
        // If nothing arrives it still idles, and the assertions that follow fail.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    private <T extends Fragment> T open(T fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).addToBackStack(null).commit();
        // Commits are asynchronous; idling runs the transaction so the screen's views exist before
        // the test looks for them.
        shadowOf(getMainLooper()).idle();
        return fragment;
    }

    private <T extends View> T view(String name) {
        return activity.findViewById(RUtil.id(name));
    }

    private String text(String name) {
        return this.<TextView>view(name).getText().toString();
    }

    private void type(String name, String text) {
        this.<EditText>view(name).setText(text);
    }

    private void click(String name) {
        view(name).performClick();
        // A click that starts no request only needs the looper idled; send also waits for the
        // reply.
        shadowOf(getMainLooper()).idle();
    }

    private void send(String name) throws InterruptedException {
        click(name);
        settle();
    }

    @Test
    public void tipClosesItselfAndOpensBinding() {
        Fragment tip = open(BindPhoneTipFragment.createFragment("请绑定手机"));
        assertEquals("请绑定手机", text(B + "tip_title_tv"));

        // The tip is expected to remove itself and add the binding screen under the tag
        // BindPhoneFragment.
        click(B + "tip_to_binding_ll");
        assertFalse(tip.isAdded());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BindPhoneFragment") instanceof BindPhoneFragment);

        // A null title must still build the screen; only the close button is checked here.
        tip = open(BindPhoneTipFragment.createFragment(null));
        click(B + "tip_close_iv");
        assertFalse(tip.isAdded());
    }

    @Test
    public void bindPhoneSendsCodeThenBindsAndRefreshesUserInfo() throws Exception {
        Fragment screen = open(new BindPhoneFragment());
        type(B + "et", "1");
        click(B + "remove_iv");
        assertEquals("", text(B + "et"));

        type(B + "et", "13900005678");
        answer(0, "{}");
        send(B + "get_code_btn");
        // The token comes first and the fields follow in the order they were given to the
        // controller, which is why a plain string comparison works.
        assertEquals("token=token-1&phone=13900005678&type=5&area_code=+86", sent("/sms/send"));
        assertEquals("60秒", text(B + "get_code_btn"));

        type(B + "code_et", "123456");
        answer(0, "{}");
        // The two replies serve bind_phone and then the user/info request that a successful bind
        // triggers.
        answer(0, "{\"username\":\"player1\",\"phone\":\"13900005678\"}");
        send(B + "btn");
        // A second settle, because the user/info request only goes out from the bind callback, and
        // its reply comes after that.
        settle();
        assertEquals("token=token-1&phone=13900005678&code=123456", sent("/user/bind_phone"));
        assertEquals("token=token-1", sent("/user/info"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13900005678", CacheHelper.getCache().getmUserInfo().phone);
        assertFalse(screen.isAdded());
    }

    @Test
    public void phoneCheckOpensChangeWhichSendsCheckNext() throws Exception {
        Fragment screen = open(new ChangeCoinPwdVerifyFragment());
        // Both values come from the user info cached at init; 13800001234 shows masked as
        // 138****1234.
        assertEquals("player1", text(V + "account_tv"));
        assertEquals("138****1234", text(V + "phone_tv"));

        type(V + "phone_et", "13800001234");
        answer(0, "{}");
        send(V + "get_code_btn");
        assertEquals("token=token-1&phone=13800001234&type=3&area_code=+86", sent("/sms/send"));
        // A second click during the countdown must send nothing, since the next recorded request
        // is expected to be check_user.
        click(V + "get_code_btn");

        type(V + "code_et", "654321");
        answer(0, "{\"check_next\":\"cn-42\"}");
        send(V + "btn");
        assertEquals("token=token-1&phone=13800001234&code=654321", sent("/pay/check_user"));
        assertFalse(screen.isAdded());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ChangeCoinPwdFragment").isVisible());

        type(P + "pwd_et", "abcdef");
        type(P + "re_pwd_et", "abcdef");
        answer(0, "{}");
        send(P + "btn");
        // cn-42 from the check reply comes back as check_next, so the verify screen passed its
        // bean on to the change screen.
        assertEquals("token=token-1&check_next=cn-42&pwd=abcdef&re_pwd=abcdef", sent("/pay/update_coin_pwd"));
        assertEquals("支付密码修改成功！", ShadowToast.getTextOfLatestToast());
        // On success every SDK screen has closed, leaving the activity with no fragments.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void changePasswordEyesRevealAndMaskEachField() {
        open(ChangeCoinPwdFragment.createFragment(null));
        EditText pwd = view(P + "pwd_et");
        // Password fields start masked. Each eye click toggles only its own field's transformation
        // and icon.
        assertSame(PasswordTransformationMethod.getInstance(), pwd.getTransformationMethod());
        click(P + "pwd_eye_iv");
        assertSame(HideReturnsTransformationMethod.getInstance(), pwd.getTransformationMethod());
        ImageView eye = view(P + "pwd_eye_iv");
        // The icon is compared by resource id, resolved by name as the SDK resolves it.
        assertEquals(RUtil.drawable("sdk7477_eye_close"), shadowOf(eye.getDrawable()).getCreatedFromResId());
        click(P + "pwd_eye_iv");
        assertSame(PasswordTransformationMethod.getInstance(), pwd.getTransformationMethod());
        click(P + "re_pwd_eye_iv");
        assertSame(HideReturnsTransformationMethod.getInstance(), this.<EditText>view(P + "re_pwd_et").getTransformationMethod());
    }

    @Test
    public void startLoadsUserInfoWithTokenAndUpdateRefreshesIt() throws Exception {
        assertEquals("token=token-1", startSent);
        assertEquals("player1", CacheHelper.getCache().getmUserInfo().username);

        // The new info replaces the cached object as a whole; only username is checked.
        answer(0, "{\"username\":\"player2\",\"phone\":\"\"}");
        WelfateApi.getApi().updateUserInfo();
        settle();
        assertEquals("token=token-1", sent("/user/info"));
        assertEquals("player2", CacheHelper.getCache().getmUserInfo().username);
    }

    @Test
    public void phoneAndCodeRulesStopBeforeTheServer() throws Exception {
        open(new BindPhoneFragment());
        click(B + "get_code_btn");
        assertEquals("请输入手机号！", text(B + "tip_tv"));

        type(B + "et", "1390000567");
        // Moving focus off the phone field validates it: ten digits is rejected.
        view(B + "et").requestFocus();
        view(B + "code_et").requestFocus();
        assertEquals("手机号格式错误！", text(B + "tip_tv"));
        // Focus leaving the empty code field shows that field's own error.
        view(B + "et").requestFocus();
        assertEquals("验证码不能为空！", text(B + "code_tip_tv"));

        type(B + "et", "13900005678");
        // With a valid phone but an empty code, the submit error comes as a toast, not under the
        // field.
        click(B + "btn");
        assertEquals("验证码不能为空！", ShadowToast.getTextOfLatestToast());

        open(new ChangeCoinPwdVerifyFragment());
        type(V + "phone_et", "13900005678");
        click(V + "get_code_btn");
        // The number differs from the cached phone 13800001234, so the check stays local.
        assertEquals("请输入绑定的手机号！", text(V + "phone_tip_tv"));
        // The single counted request is init's user/info, so none of these steps reached the
        // server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void passwordRulesStopBeforeTheServer() {
        open(ChangeCoinPwdFragment.createFragment(null));
        type(P + "pwd_et", "abc12");
        click(P + "btn");
        // Five characters is too short. The expected hint is read from resources rather than
        // written out.
        assertEquals(RUtil.string("sdk7477_change_charge_pwd_error_hint"), text(P + "pwd_tip_tv"));

        type(P + "pwd_et", "abc123");
        type(P + "re_pwd_et", "abc124");
        click(P + "btn");
        assertEquals("两个密码不一致！", text(P + "re_pwd_tip_tv"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void serverErrorsShowUnderTheRightField() throws Exception {
        open(new BindPhoneFragment());
        type(B + "et", "13900005678");
        type(B + "code_et", "000000");
        // A code-1 reply with null data; the server's msg is expected under the code field.
        answer(1, "null");
        send(B + "btn");
        assertEquals("服务器：错误1", text(B + "code_tip_tv"));
        // Two replies cover the retried bind and the user/info request that follows a successful
        // bind. Each settle lets one of those callbacks run before the next screen opens.
        answer(0, "{}");
        answer(0, "{}");
        click(B + "btn");
        click(B + "close_iv");
        settle();
        settle();

        // A bean built from an empty JSON object has an empty check_next.
        open(ChangeCoinPwdFragment.createFragment(new UpdateCoinPwdBean(new JSONObject())));
        type(P + "pwd_et", "abc123");
        type(P + "re_pwd_et", "abc123");
        // With the server down the request cannot connect, so the controller's -1 failure text
        // should appear under the repeat-password field.
        server.shutdown();
        send(P + "btn");
        assertTrue(text(P + "re_pwd_tip_tv").startsWith("网络请求失败"));
    }
}
