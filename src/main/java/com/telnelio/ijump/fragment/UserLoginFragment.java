/*
 * Login screen that checks the typed email and password, hands them to LoginService and returns
 * the service's answer to the calling activity. Clicks on login and the two legal links go through
 * one onClick, while back and forgotten-password have their own listeners. LoginService reports
 * through a ServiceResultReceiver to onReceiveResult. On code 200 that sets RESULT_OK with the
 * result bundle and finishes the activity; on any other code it records a tracking event and shows
 * a toast. The receiver is created in onActivityCreated and detached in onDestroy.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.ForgetPasswordActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.StaticWebActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.logger.Logger;
import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.ServiceResultReceiver;

public class UserLoginFragment extends Fragment implements ServiceResultReceiver.IReceiver, View.OnClickListener {
    EditText mEmail;

    EditText mPassword;

    ImageView mLogin;

    /**
     * Host activity saved in onAttach; used to build intents and read strings.
     */
    private Context mContext;

    ServiceResultReceiver mResultReceiver;

    private TextView mForgetPassword;

    private TextView mTOS;

    private TextView mPP;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated against the container without attaching it; the fragment manager
        // adds the returned view.
        View view = inflater.inflate(R.layout.fragment_user_login, container, false);
        mForgetPassword = (TextView) view.findViewById(R.id.forget_password);
        mEmail = (EditText) view.findViewById(R.id.email);
        mPassword = (EditText) view.findViewById(R.id.password);
        // Sets the default typeface, then masks each typed character with the password
        // transformation.
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mLogin = (ImageView) view.findViewById(R.id.login);
        mTOS = (TextView) view.findViewById(R.id.terms_of_service);
        mPP = (TextView) view.findViewById(R.id.privacy_policy);
        ImageView backButton = ((ImageView) view.findViewById(R.id.back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        mForgetPassword.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ForgetPasswordActivity.class);
                startActivity(intent);
                
            }
            
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver is created before the click listeners are registered, so a login click
        // finds it in place.
        mResultReceiver = new ServiceResultReceiver(this);
        mLogin.setOnClickListener(this);
        mPP.setOnClickListener(this);
        mTOS.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mResultReceiver != null) {
            mResultReceiver.setReceiver(null);
            mResultReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login:
            login();
            // The event is recorded after login() whatever the outcome, including when validation
            // stops the request.
            EventTracker.addEvent("Email Login Submitted");
            break;
        case R.id.terms_of_service:
            StaticWebActivity.start(mContext, "http://app.example/tos?app_webview=1");
            break;
        case R.id.privacy_policy:
            StaticWebActivity.start(mContext, "http://app.example/privacy?app_webview=1");
            break;
        default:
            // Only the login, terms and privacy views are registered with this listener.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
        switch (resultCode) {
        case 200:
            Intent intent = new Intent();
            Logger.d(resultData.toString());
            // Every entry the service returned is copied into the result intent for the caller.
            intent.putExtras(resultData);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            break;
        default:
            // The status code becomes the event label, e.g. a code of 401 is sent as the text
            // "401".
            EventTracker.addEvent("Email Login Status", resultCode+"","Email login failed");
            Util.toast(getActivity(), mContext.getString(R.string.failed_login), true);
            
            break;
        }
    }

    private void login() {
        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();
        // -1 means no validation error; any other value is the string resource to show.
        int msgId = -1;

        if (TextUtils.isEmpty(email)) {
            msgId = R.string.empty_email;
        } else if (TextUtils.isEmpty(password) || password.length() < 5) {
            msgId = R.string.bad_password;
        } else if (!Util.checkEmail(email)) {
            msgId = R.string.incorrect_email_format;
        }
        
        if (msgId != -1) {
            String message = getActivity().getResources().getString(msgId);
            // The failure is tracked with the message text and the typed email, then shown as a
            // toast; no request is sent.
            EventTracker.addEvent("Email Login Status", message,email);
            Util.toast(getActivity(), getString(msgId), true);
        } else {
            new LoginService.Builder(getActivity(), mResultReceiver).loginUser(email, password);
        }
    }

    private void showDialog(Context context, String msg,
            DialogInterface.OnClickListener listener) {
        // Shows a one-button message; the neutral OK button runs the given listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setNeutralButton(android.R.string.ok, listener)
                .create().show();
    }
}
