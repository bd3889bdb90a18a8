/*
 * Sets a new payment password after an earlier verification step, whose result arrives as an
 * UpdateCoinPwdBean through createFragment. Each of the two password fields has a visibility
 * toggle and a blur check. The confirm button repeats those checks, then sends the bean's check
 * value together with both entries to the controller. On success the screen closes; on failure the
 * server message appears under the second field.
 */
package com.lanrenia.welfareh5sdk.ui.fragment.pwd;

import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.welfareh5sdk.data.pwd.UpdateCoinPwdBean;
import com.lanrenia.welfareh5sdk.net.WelfareController;
import com.lanrenia.welfareh5sdk.ui.fragment.BaseFragment;
import com.lanrenia.welfareh5sdk.utils.RUtil;

/**
 * 修改支付密码 Fragment
 */
public class ChangeCoinPwdFragment extends BaseFragment {
    @Override
    protected String getLayoutId() {
        return "sdk7477_pay_change_coin_pwd";
    }

    @Override
    protected void initData() {

    }

    /**
     * Set only by createFragment; the confirm handler reads getCheckNext from it, so the fragment
     * expects to be created through that method.
     */
    private UpdateCoinPwdBean updateCoinPwdBean;

    public static BaseFragment createFragment(UpdateCoinPwdBean updateCoinPwdBean) {
        ChangeCoinPwdFragment fragment = new ChangeCoinPwdFragment();
        fragment.updateCoinPwdBean = updateCoinPwdBean;
        return fragment;
    }

    @Override
    protected void initView() {
        findViewByIdStr("sdk7477_pay_change_coin_pwd_close_iv").setOnClickListener(v -> requireActivity().onBackPressed());

        EditText pwdEt = findViewByIdStr("sdk7477_pay_change_coin_pwd_pwd_et");
        EditText rePwdEt = findViewByIdStr("sdk7477_pay_change_coin_pwd_re_pwd_et");

        TextView pwdTipTv = findViewByIdStr("sdk7477_pay_change_coin_pwd_pwd_tip_tv");
        TextView rePwdTipTv = findViewByIdStr("sdk7477_pay_change_coin_pwd_re_pwd_tip_tv");

        ImageView pwdEyeIv = findViewByIdStr("sdk7477_pay_change_coin_pwd_pwd_eye_iv");
        ImageView rePwdEyeIv = findViewByIdStr("sdk7477_pay_change_coin_pwd_re_pwd_eye_iv");

        // Visibility is judged by identity with the shared PasswordTransformationMethod instance.
        // When the field is masked, a tap reveals the text and shows the closed-eye image. Any
        // other state, including no transformation, counts as visible, so the tap masks the text
        // and shows the open eye.
        pwdEyeIv.setOnClickListener(v -> {
            if (pwdEt.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                pwdEyeIv.setImageResource(RUtil.drawable("sdk7477_eye_close"));
                pwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                pwdEyeIv.setImageResource(RUtil.drawable("sdk7477_eye_open"));
                pwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // The same toggle for the re-entry field, independent of the first.
        rePwdEyeIv.setOnClickListener(v -> {
            if (rePwdEt.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                rePwdEyeIv.setImageResource(RUtil.drawable("sdk7477_eye_close"));
                rePwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                rePwdEyeIv.setImageResource(RUtil.drawable("sdk7477_eye_open"));
                rePwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // Blur check for the new password: empty and shorter than six characters each set their
        // own hint, and six or more characters clear it.
        pwdEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (TextUtils.isEmpty(pwdEt.getText())) {
                    pwdTipTv.setText("请输入新密码！");
                    return;
                } else if (pwdEt.getText().toString().length() < 6) {
                    pwdTipTv.setText(RUtil.string("sdk7477_change_charge_pwd_error_hint"));
                    return;
                }
                pwdTipTv.setText("");
            }
        });
        // Compares against the first field's text at the moment this field loses focus, so a later
        // edit to the first field does not update this hint until this field loses focus again.
        rePwdEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (TextUtils.isEmpty(rePwdEt.getText())) {
                    rePwdTipTv.setText("请再次输入新密码！");
                    return;
                }

                if (!pwdEt.getText().toString().equals(rePwdEt.getText().toString())) {
                    rePwdTipTv.setText("两个密码不一致！");
                    return;
                }
                rePwdTipTv.setText("");
            }
        });

        // Checks run in a fixed order and stop at the first failure: empty password, fewer than 6
        // characters, empty re-entry, then mismatch. For example, "12345" with re-entry "54321"
        // reports the length hint, not the mismatch.
        findViewByIdStr("sdk7477_pay_change_coin_pwd_btn").setOnClickListener(v -> {
            String pwd = pwdEt.getText().toString();
            String rePwd = rePwdEt.getText().toString();
            if (TextUtils.isEmpty(pwd)) {
                pwdTipTv.setText("请输入新密码！");
                showToast("请输入新密码！");
                return;
            } else if (pwd.length() < 6) {
                pwdTipTv.setText(RUtil.string("sdk7477_change_charge_pwd_error_hint"));
                showToast(RUtil.string("sdk7477_change_charge_pwd_error_hint"));
                return;
            }

            if (TextUtils.isEmpty(rePwd)) {
                rePwdTipTv.setText("请再次输入新密码！");
                showToast("请再次输入新密码！");
                return;
            }
            if (!pwd.equals(rePwd)) {
                rePwdTipTv.setText("两个密码不一致！");
                showToast("两个密码不一致！");
                return;
            }
            // Both entries are sent, although they are equal by this point.
            controller.updateCoinPwd(requireContext(), updateCoinPwdBean.getCheckNext(), pwd, rePwd, new WelfareController.ResultCallback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    showToast("支付密码修改成功！");
                    // The isAdded check keeps requireActivity from throwing if the fragment was
                    // detached before the reply arrived.
                    if (isAdded()) {
                        requireActivity().onBackPressed();
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    rePwdTipTv.setText(message);
                    showToast(message);
                }
            });
        });
    }

}
