/*
 * Edits the VIP user's personal info. onCreateView builds the form and starts load, which fills
 * the four fields from the server; submit sends the fields and, on success, pops the page off the
 * back stack. Both server callbacks may arrive after the page's views are gone, so each first
 * checks that the activity is still valid and that a view field is non-null; onDestroyView nulls
 * those fields to make that check fail.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.operate.control.accountcenter.PersonalInfoApi;
import cn.m4399.operate.model.PersonalInfo;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;
import com.loopj.android.http.RequestParams;

/**
 * The VIP user's personal info (real name, birthday, QQ, phone): loaded from the server when the
 * page opens, sent back with the submit button, after which the page closes.
 */
public class PerfectInfoFragment extends Fragment {
    private EditText realnameInput;
    private EditText birthdayInput;
    private EditText qqInput;
    private EditText phoneInput;
    private SureButtonView submitButton;
    /**
     * One instance per page serves both the fetch and the submit.
     */
    private final PersonalInfoApi api = new PersonalInfoApi();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With an invalid activity no view is made and load is not started.
        if (ActivityStateChecker.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_perfect_info_fragment"), container, false);
        realnameInput = (EditText) view.findViewById(ResourceHelper.getIdId("perfect_info_realname"));
        birthdayInput = (EditText) view.findViewById(ResourceHelper.getIdId("perfect_info_birthday"));
        qqInput = (EditText) view.findViewById(ResourceHelper.getIdId("perfect_info_qq"));
        phoneInput = (EditText) view.findViewById(ResourceHelper.getIdId("perfect_info_phone"));
        submitButton = (SureButtonView) view.findViewById(ResourceHelper.getIdId("perfect_info_submit"));
        submitButton.showText(ResourceHelper.getString("m4399_ope_perfect_info_submit"));

        CommonNavView navView = (CommonNavView) view.findViewById(ResourceHelper.getIdId("perfect_info_nav"));
        navView.setLeftText(ResourceHelper.getString("m4399_ope_perfect_info_title"));
        navView.setRightButton(ResourceHelper.getString("m4399_ope_close"));
        navView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                close();
            }

            @Override
            public void onRightClick() {
                close();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // The fields are filled only when the fetch answers, so what is typed before then is
        // overwritten on success.
        load();
        return view;
    }

    /**
     * The page is opened onto the back stack (WebPageHelper.replaceFragment), so closing pops it.
     */
    private void close() {
        if (!ActivityStateChecker.isInvalid(getActivity())) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void load() {
        api.fetchPersonalInfo(getActivity(), new PersonalInfoApi.PersonalInfoCallback() {
            @Override
            public void onFetchResult(boolean result, String message, PersonalInfo info) {
                // realnameInput is nulled in onDestroyView, so a null here means the form is gone.
                if (ActivityStateChecker.isInvalid(getActivity()) || realnameInput == null) {
                    return;
                }
                if (result && info != null) {
                    realnameInput.setText(info.getRealname());
                    birthdayInput.setText(info.getBirthday());
                    qqInput.setText(info.getQq());
                    phoneInput.setText(info.getPhone());
                } else {
                    // On failure the fields keep what they held and only the server's message is
                    // shown.
                    ToastUtils.show(getActivity(), message);
                }
            }
        });
    }

    private void submit() {
        // The values are sent as typed, with no check; empty fields are sent as empty strings.
        RequestParams params = new RequestParams();
        params.put("personal_realname", realnameInput.getText().toString());
        params.put("personal_birthday", birthdayInput.getText().toString());
        params.put("personal_qq", qqInput.getText().toString());
        params.put("personal_phone", phoneInput.getText().toString());
        // The button shows loading until the answer arrives; onSubmitResult turns it back into a
        // button before acting on the result.
        submitButton.showLoading();
        api.submitPersonalInfo(params, new PersonalInfoApi.SubmitCallback() {
            @Override
            public void onSubmitResult(boolean result, String message) {
                // submitButton doubles as the marker that the view still exists, because
                // onDestroyView nulls it.
                if (ActivityStateChecker.isInvalid(getActivity()) || submitButton == null) {
                    return;
                }
                submitButton.showButton();
                if (result) {
                    ToastUtils.show(getActivity(), ResourceHelper.getString("m4399_ope_perfect_info_submit_success"));
                    // Only a successful submit closes the page; on failure it stays open with the
                    // typed values.
                    close();
                } else {
                    ToastUtils.show(getActivity(), message);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only these two are nulled because they are the ones the callbacks test; the other inputs
        // are never reached once both are null.
        realnameInput = null;
        submitButton = null;
    }
}
