/*
 * Lets a signed-in user change their account password from a settings screen. onCreateView
 * inflates the layout, sends the user back to App when the stored account id or username is empty,
 * and wires the Save button to a handler that checks the three fields in order and stops at the
 * first failure. Once every check passes and the device is online, UpdatePasswordTask posts the
 * old and new passwords with the account id and username. The Save button stays disabled and a
 * progress box stays shown until the reply is parsed on the UI thread.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSettings extends Fragment {
    /**
     * Root of the inflated layout; the click handler and UpdatePasswordTask find every field and
     * the Save button through it, so it must be set before either of them runs.
     */
    protected View vRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_settings, container, false);

        // An empty account id or username means no session is loaded, so the App activity is
        // started and the hosting activity is closed.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            Intent intent = new Intent(getActivity().getApplicationContext(), App.class);
            startActivity(intent);
            getActivity().finish();
        }

        Button btnSave = vRoot.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                TextInputLayout tilCurrentPasword = vRoot.findViewById(R.id.tilCurrentPasword);
                EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                TextInputLayout tilNewPasword = vRoot.findViewById(R.id.tilNewPassword);
                EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword);
                TextInputLayout tilConfirmPasword = vRoot.findViewById(R.id.tilConfirmPassword);
                EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword);

                // Input is trimmed, so spaces around a password neither count toward the length
                // checks nor get sent.
                String currentPassword = etCurrentPassword.getText().toString().trim();
                String newPassword = etNewPassword.getText().toString().trim();
                String confirmPassword = etConfirmPassword.getText().toString().trim();

                // Each check below shows its error on the field, focuses it and returns, and
                // clears that field's error once it passes; a four-character entry such as "abcd"
                // fails here.
                if (currentPassword.length() < 5) {
                    tilCurrentPasword.setErrorEnabled(true);
                    tilCurrentPasword.setError("Please provide a valid Current Password");
                    etCurrentPassword.requestFocus();
                    return;
                } else {
                    tilCurrentPasword.setErrorEnabled(false);
                    tilCurrentPasword.setError("");
                }

                if (newPassword.length() < 5) {
                    tilNewPasword.setErrorEnabled(true);
                    tilNewPasword.setError("Invalid New Password, please enter a valid Password");
                    etNewPassword.requestFocus();
                    return;
                } else {
                    tilNewPasword.setErrorEnabled(false);
                    tilNewPasword.setError("");
                }

                // This comparison ignores case, so a new password "Secret1" is rejected when the
                // current one is "secret1"; both the new and confirm fields are emptied so they
                // are typed again.
                if (newPassword.equalsIgnoreCase(currentPassword)) {
                    tilNewPasword.setErrorEnabled(true);
                    tilNewPasword.setError("The Current and New Passwords cannot be same");
                    etNewPassword.setText("");
                    etConfirmPassword.setText("");
                    etNewPassword.requestFocus();
                    return;
                } else {
                    tilNewPasword.setErrorEnabled(false);
                    tilNewPasword.setError("");
                }

                // The confirmation needs at least 5 characters and must equal the new password.
                if ((confirmPassword.length() < 5) || (newPassword.equals(confirmPassword) == false)) {
                    tilConfirmPasword.setErrorEnabled(true);
                    tilConfirmPasword.setError("Invalid Password, please re-type your password to confirm");
                    etConfirmPassword.requestFocus();
                    return;
                } else {
                    tilConfirmPasword.setErrorEnabled(false);
                    tilConfirmPasword.setError("");
                }

                InputMethodManager imm;
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // When offline, a snackbar on the scroll view is shown and nothing is sent.
                if (Common.isOffline(getContext())) {
                    Snackbar snackBar = Snackbar.make((ScrollView) vRoot.findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackBar.show();
                    return;
                }

                // The current password goes first and the new one second, because updatePassword
                // reads them by position 0 and 1.
                new UpdatePasswordTask(getContext()).execute(currentPassword, newPassword);
            }
        });

        return vRoot;
    }

    /**
     * Runs the password change off the UI thread: onPreExecute shows the progress box and disables
     * Save, doInBackground posts the request, and onPostExecute hands the raw reply to
     * onPasswordUpdated.
     */
    public class UpdatePasswordTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public UpdatePasswordTask(Context context) {
            this.progressBox = ProgressBox.setup(context);
        }

        /**
         * Builds the form body from the session's AccountId and Username plus the two passwords,
         * and returns the server's reply text unchanged; it runs on the background thread, so it
         * touches no views.
         */
        public String updatePassword(String... passwords) {
            ContentValues data = new ContentValues();
            data.put("AccountId", App.sAccountId);
            data.put("Username", App.sUsername);
            data.put("OldPassword", passwords[0]);
            data.put("NewPassword", passwords[1]);
            return API.POST("update-password.php", data);
        }

        /**
         * Expects a JSON object with a Status field. "OK", in any case, clears all three fields,
         * and any other status shows the server's Message and moves focus to the current password.
         * A body that is not JSON, or lacks Status or a needed Message, lands in the JSONException
         * branch with a generic retry message. Each of the three branches re-enables Save, and the
         * progress box is dismissed after them.
         */
        public void onPasswordUpdated(String result) {
            try {
                JSONObject dataJsonObj = new JSONObject(result);
                String status = dataJsonObj.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    Toast.makeText(vRoot.getContext(), "Your Account Password has been Updated successfully", Toast.LENGTH_LONG).show();
                    ((EditText) vRoot.findViewById(R.id.etCurrentPassword)).setText("");
                    ((EditText) vRoot.findViewById(R.id.etNewPassword)).setText("");
                    ((EditText) vRoot.findViewById(R.id.etConfirmPassword)).setText("");
                    ((Button) vRoot.findViewById(R.id.btnSave)).setEnabled(true);
                } else {
                    Snackbar snackBar = Snackbar.make((ScrollView) vRoot.findViewById(R.id.svContents), dataJsonObj.getString("Message"), Snackbar.LENGTH_LONG);
                    snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    // A screen left meanwhile (the phone turned) has no window to show it in.
                    if (vRoot.isAttachedToWindow()) snackBar.show();
                    ((Button) vRoot.findViewById(R.id.btnSave)).setEnabled(true);
                    vRoot.findViewById(R.id.etCurrentPassword).requestFocus();
                }
            } catch (JSONException e) {
                ((Button) vRoot.findViewById(R.id.btnSave)).setEnabled(true);
                Snackbar snackBar = Snackbar.make((ScrollView) vRoot.findViewById(R.id.svContents), "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                if (vRoot.isAttachedToWindow()) snackBar.show();
            }
            progressBox.dismiss();
        }

        @Override
        public String doInBackground(String... strings) {
            return updatePassword(strings);
        }

        @Override
        public void onPostExecute(String result) {
            onPasswordUpdated(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            ((Button) vRoot.findViewById(R.id.btnSave)).setEnabled(false);
        }
    }
}
