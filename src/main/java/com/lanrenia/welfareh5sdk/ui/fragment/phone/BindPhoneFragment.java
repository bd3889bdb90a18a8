/*
 * Lets the user bind a phone number by requesting an SMS code and then submitting the number with
 * that code. initView wires every control: focus listeners show an inline hint when a field loses
 * focus, and the two button handlers repeat those checks, add a toast and call the controller. A
 * successful code request starts a countdown that shares getSmsCodeTime, handler and runnable, and
 * the countdown also blocks further requests; onDestroy cancels it. A successful bind refreshes
 * the user info and leaves the screen.
 */
package com.lanrenia.welfareh5sdk.ui.fragment.phone;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.welfareh5sdk.api.WelfateApi;
import com.lanrenia.welfareh5sdk.net.WelfareController;
import com.lanrenia.welfareh5sdk.ui.fragment.BaseFragment;

/**
 * 绑定手机号 Fragment
 */
public class BindPhoneFragment extends BaseFragment {
    @Override
    protected String getLayoutId() {
        return "sdk7477_binding_phone";
    }

    @Override
    protected void initData() {

    }

    /**
     * Assigned in initView; the runnable and the send callback both set its label, so they rely on
     * initView having run.
     */
    Button getCodeBtn;
    /**
     * Seconds left in the countdown; a value above 1 means a countdown is running and code
     * requests are refused.
     */
    int getSmsCodeTime = 0;
    /**
     * Bound to the main looper so the runnable's delayed posts can update the button.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getSmsCodeTime--;
            if (getSmsCodeTime > 1) {
                getCodeBtn.setText(getSmsCodeTime + "秒");
                handler.postDelayed(this, 1000);
            } else {
                getCodeBtn.setText("获取验证码");
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the runnable does not touch the button after the fragment is
        // destroyed.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void initView() {
        findViewByIdStr("sdk7477_binding_phone_close_iv").setOnClickListener(v -> requireActivity().onBackPressed());

        EditText phoneEt = findViewByIdStr("sdk7477_binding_phone_et");
        EditText codeEt = findViewByIdStr("sdk7477_binding_phone_code_et");

        findViewByIdStr("sdk7477_binding_phone_remove_iv").setOnClickListener(v -> phoneEt.setText(""));
        findViewByIdStr("sdk7477_binding_phone_code_remove_iv").setOnClickListener(v -> codeEt.setText(""));

        TextView phoneTipTv = findViewByIdStr("sdk7477_binding_phone_tip_tv");
        TextView codeTipTv = findViewByIdStr("sdk7477_binding_phone_code_tip_tv");

        // Checks only on blur: an empty field and any length other than 11 each set a hint, and a
        // valid value clears it. Only the length is tested, so any 11 characters pass.
        phoneEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String phone = phoneEt.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    phoneTipTv.setText("请输入手机号！");
                    return;
                }

                if (phone.length() != 11) {
                    phoneTipTv.setText("手机号格式错误！");
                    return;
                }
                phoneTipTv.setText("");
            }
        });
        codeEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (TextUtils.isEmpty(codeEt.getText().toString())) {
                    codeTipTv.setText("验证码不能为空！");
                    return;
                }
                codeTipTv.setText("");
            }
        });

        getCodeBtn = findViewByIdStr("sdk7477_binding_phone_get_code_btn");
        getCodeBtn.setOnClickListener(v -> {
            // Ignore taps while a countdown is running.
            if (getSmsCodeTime > 1) {
                return;
            }
            String phone = phoneEt.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                phoneTipTv.setText("请输入手机号！");
                showToast("请输入手机号！");
                return;
            }

            if (phone.length() != 11) {
                phoneTipTv.setText("手机号格式错误！");
                showToast("手机号格式错误！");
                return;
            }
            // The number is sent with the fixed "5" and "+86" arguments. The countdown starts only
            // on success, at 60 seconds with the first tick a second later; on failure the button
            // stays usable and the server message is toasted.
            controller.sendSMS(requireContext(), phone, "5", "+86", new WelfareController.ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    showToast("发送成功");
                    getSmsCodeTime = 60;
                    getCodeBtn.setText(getSmsCodeTime + "秒");
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailed(int code, String message) {
                    showToast(message);
                }
            });
        });

        // Repeats the phone and code checks, since a field that never lost focus was never
        // checked, and stops at the first failure with both an inline hint and a toast.
        findViewByIdStr("sdk7477_binding_phone_btn").setOnClickListener(v -> {
            String phone = phoneEt.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                phoneTipTv.setText("请输入手机号！");
                showToast("请输入手机号！");
                return;
            }

            if (phone.length() != 11) {
                phoneTipTv.setText("手机号格式错误！");
                showToast("手机号格式错误！");
                return;
            }
            String code = codeEt.getText().toString();
            if (TextUtils.isEmpty(code)) {
                codeTipTv.setText("验证码不能为空！");
                showToast("验证码不能为空！");
                return;
            }
            controller.bindPhone(requireContext(), phone, code, new WelfareController.ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    showToast("绑定成功");
                    // The user info is refreshed even if the fragment has gone; the isAdded check
                    // below stops requireActivity from throwing once the fragment is detached.
                    WelfateApi.getApi().updateUserInfo();
                    if (isAdded()) {
                        requireActivity().onBackPressed();
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    // Server errors from binding are shown under the code field.
                    codeTipTv.setText(message);
                    showToast(message);
                }
            });
        });
    }
}
