package com.lanrenia.welfareh5sdk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanrenia.welfareh5sdk.net.WelfareController;
import com.lanrenia.welfareh5sdk.utils.RUtil;

/**
 * A screen of the SDK, shown over the game's activity. Layouts and views are found by name.
 */
public abstract class BaseFragment extends Fragment {
    protected WelfareController controller = new WelfareController();
    /**
     * Kept from onAttach, so that a screen that has just closed itself can still open the next one.
     */
    private FragmentActivity activity;

    protected abstract String getLayoutId();

    protected abstract void initData();

    protected abstract void initView();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(RUtil.layout(getLayoutId()), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initData();
        initView();
    }

    protected <T extends View> T findViewByIdStr(String name) {
        return requireView().findViewById(RUtil.id(name));
    }

    protected void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    protected void loadOtherFragment(String tag, BaseFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
