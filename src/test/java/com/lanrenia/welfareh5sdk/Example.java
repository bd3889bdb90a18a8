package com.lanrenia.welfareh5sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanrenia.welfareh5sdk.api.WelfateApi;
import com.lanrenia.welfareh5sdk.ui.fragment.phone.BindPhoneTipFragment;
import com.lanrenia.welfareh5sdk.utils.RUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part: start the SDK with the player's token and show a screen over the game's activity.
 * Run with `mvn -q test -Dtest=Example` while stubs/WelfareServer.java runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void showBindPhoneTip() {
        FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WelfateApi.getApi().init(game, "player-token");
        game.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, BindPhoneTipFragment.createFragment("绑定手机，账号更安全"))
                .addToBackStack(null)
                .commit();
        shadowOf(getMainLooper()).idle();
        TextView title = game.findViewById(RUtil.id("sdk7477_binding_phone_tip_title_tv"));
        System.out.println("The tip shows: " + title.getText());
    }
}
