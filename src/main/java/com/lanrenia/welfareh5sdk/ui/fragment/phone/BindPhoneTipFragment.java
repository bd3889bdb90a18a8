/*
 * Shows a prompt whose title the caller supplies and offers either to close it or to go and bind a
 * phone. The binding option first pops this prompt with a back press and then opens
 * BindPhoneFragment, passing its simple class name with a new instance.
 */
package com.lanrenia.welfareh5sdk.ui.fragment.phone;

import android.widget.TextView;

import com.lanrenia.welfareh5sdk.ui.fragment.BaseFragment;

/**
 * 绑定手机号 提示 Fragment
 */
public class BindPhoneTipFragment extends BaseFragment {
    @Override
    protected String getLayoutId() {
        return "sdk7477_binding_phone_tip";
    }

    @Override
    protected void initData() {

    }

    private String title;

    /**
     * The title is kept in a field until the view exists; initView then copies it into the title
     * view.
     */
    public static BaseFragment createFragment(String title) {
        BindPhoneTipFragment fragment = new BindPhoneTipFragment();
        fragment.title = title;
        return fragment;
    }

    @Override
    protected void initView() {
        TextView titleTv = findViewByIdStr("sdk7477_binding_phone_tip_title_tv");
        titleTv.setText(title);

        findViewByIdStr("sdk7477_binding_phone_tip_to_binding_ll").setOnClickListener(view -> {
            requireActivity().onBackPressed();
            loadOtherFragment(BindPhoneFragment.class.getSimpleName(), new BindPhoneFragment());
        });

        findViewByIdStr("sdk7477_binding_phone_tip_close_iv").setOnClickListener(view -> requireActivity().onBackPressed());
    }
}
