/*
 * Verifies the user by SMS before a payment password change. initData reads the bound phone and
 * the account name from the cached user info, and initView shows them with the phone masked. The
 * entered number must match the bound one before a code is requested or the check is submitted. A
 * successful code request runs the same 60-second countdown as the binding screen, and onDestroy
 * cancels it. A successful check pops this screen and opens ChangeCoinPwdFragment with the
 * returned UpdateCoinPwdBean, which carries the value the next step sends with the new password.
 */
package com.lanrenia.welfareh5sdk.ui.fragment.pwd;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.welfareh5sdk.data.pwd.UpdateCoinPwdBean;
import com.lanrenia.welfareh5sdk.helper.CacheHelper;
import com.lanrenia.welfareh5sdk.net.WelfareController;
import com.lanrenia.welfareh5sdk.ui.fragment.BaseFragment;

/**
 * 修改支付密码先手机验证 Fragment
 */
public class ChangeCoinPwdVerifyFragment extends BaseFragment {
    @Override
    protected String getLayoutId() {
        return "sdk7477_pay_change_coin_pwd_verify";
    }

    /**
     * Both fields are filled by initData from the cached user info; initView reads them, so
     * initData must have run before it.
     */
    private String userPhone;
    private String account;

    @Override
    protected void initData() {
        userPhone = CacheHelper.getCache().getmUserInfo().phone;
        account = CacheHelper.getCache().getmUserInfo().username;
    }

    /**
     * The same countdown state as the binding screen: the runnable ticks once a second down from
     * 60 and restores the label when the count reaches 1, and any value above 1 blocks new code
     * requests.
     */
    Button getCodeBtn;
    int getSmsCodeTime = 0;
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
        // Cancels a pending tick so that it cannot update the button after the fragment is
        // destroyed.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void initView() {
        findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_close_iv").setOnClickListener(v -> requireActivity().onBackPressed());

        TextView accountTv = findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_account_tv");
        TextView phoneTv = findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_phone_tv");
        // With a stored 11-digit number such as 12345678901, the phone view shows 123****8901; the
        // substring calls expect at least seven characters.
        accountTv.setText(account);
        // mask the middle four digits of the bound phone number
        phoneTv.setText(userPhone.substring(0, 3) + "****" + userPhone.substring(7));

        EditText phoneEt = findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_phone_et");
        EditText codeEt = findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_code_et");

        TextView phoneTipTv = findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_phone_tip_tv");
        TextView codeTipTv = findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_code_tip_tv");

        findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_phone_remove_iv").setOnClickListener(v -> phoneEt.setText(""));
        findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_code_remove_iv").setOnClickListener(v -> codeEt.setText(""));

        getCodeBtn = findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_get_code_btn");
        // Blur checks run in order: empty, a length other than 11, then a number different from
        // the bound one, each with its own hint. A match clears the hint.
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

                if (!phone.equals(userPhone)) {
                    phoneTipTv.setText("请输入绑定的手机号！");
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

        getCodeBtn.setOnClickListener(v -> {
            // Taps are ignored while a countdown is running, as on the binding screen.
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

            if (!phone.equals(userPhone)) {
                phoneTipTv.setText("请输入绑定的手机号！");
                showToast("请输入绑定的手机号！");
                return;
            }
            // The code is requested with the fixed "3" and "+86" arguments; the countdown starts
            // only after the server reports success.
            controller.sendSMS(requireContext(), phone, "3", "+86", new WelfareController.ResultCallback() {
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

        // Repeats the three phone checks, adds the empty-code check and stops at the first failure
        // with a hint and a toast.
        findViewByIdStr("sdk7477_pay_change_coin_pwd_verify_btn").setOnClickListener(v -> {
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

            if (!phone.equals(userPhone)) {
                phoneTipTv.setText("请输入绑定的手机号！");
                showToast("请输入绑定的手机号！");
                return;
            }
            String code = codeEt.getText().toString();
            if (TextUtils.isEmpty(code)) {
                codeTipTv.setText("验证码不能为空！");
                showToast("验证码不能为空！");
                return;
            }
            controller.checkUser(requireContext(), phone, code, new WelfareController.ResultCallback<UpdateCoinPwdBean>() {
                @Override
                public void onSuccess(UpdateCoinPwdBean updateCoinPwdBean) {
                    // The result is dropped if the fragment is detached, since requireActivity
                    // would throw.
                    if (!isAdded()) {
                        return;
                    }
                    // Pops this verification screen, then requests the password screen under its
                    // simple class name, carrying the returned bean.
                    requireActivity().onBackPressed();

                    loadOtherFragment(ChangeCoinPwdFragment.class.getSimpleName(), ChangeCoinPwdFragment.createFragment(updateCoinPwdBean));
                }

                @Override
                public void onFailed(int code, String message) {
                    // Verification errors are shown under the code field.
                    codeTipTv.setText(message);
                    showToast(message);
                }
            });
        });
    }
}
