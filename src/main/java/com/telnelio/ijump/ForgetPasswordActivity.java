/*
 * Lets the user request a password reset by email. The click handler validates the address, then
 * sends the request through LoginService with a ServiceResultReceiver bound to a main-thread
 * Handler. The reply arrives in onReceiveResult: a JSON body with data shows a success toast and
 * closes the screen, an error object shows the server's message, and anything else shows a network
 * error.
 */
package com.telnelio.ijump;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.ServiceResultReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements ServiceResultReceiver.IReceiver, View.OnClickListener {

    private Activity mActivity;

    private ServiceResultReceiver mPasswordResetResultReceiver;
    private EditText mEmail;
    private TextView mReset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        mActivity = this;
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEmail = (EditText) findViewById(R.id.email);
        mReset = (TextView) findViewById(R.id.reset_password);
        mReset.setOnClickListener(this);
        mPasswordResetResultReceiver = new ServiceResultReceiver(new Handler(), this);
    }

    @Override
    public void onClick(View v) {
        String email = mEmail.getText().toString();
        String message = null;
        int messageId = -1;
        // Empty input is checked before format, so an empty field reports only empty_email; -1
        // means the address passed both checks.
        if (TextUtils.isEmpty(email)) {
            messageId = R.string.empty_email;
        } else if (!Util.checkEmail(email)) {
            messageId = R.string.incorrect_email_format;
        }

        if(messageId != -1){
            message = getResources().getString(messageId);
            // The varargs overload stores the message text as the key and the email as its value.
            EventTracker.addEvent("Email Login Status", message, email);
            Util.toast(mActivity, getString(messageId), true);
            return;
        }
        LoginService.Builder builder = new LoginService.Builder(this, mPasswordResetResultReceiver);
        builder.forgetPassword(email);
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
        switch (resultCode) {
            // Only result code 1 carries a server reply; any other code is treated as a network
            // failure.
            case 1:
                String message = resultData.getString("message");

                try {
                    JSONObject resObj = new JSONObject(message);
                    // A body with neither data nor error shows nothing, and the screen stays open.
                    if (resObj.has("data")) {
                        resObj = resObj.getJSONObject("data");
                        Toast.makeText(this, getString(R.string.forgotten_password_success_message),
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else if (resObj.has("error")) {
                        JSONObject error = resObj.getJSONObject("error");
                        String errorMessage = error.getString("message");

                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Reached for unparsable JSON, or for an error object that lacks a message.
                    Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }
}
