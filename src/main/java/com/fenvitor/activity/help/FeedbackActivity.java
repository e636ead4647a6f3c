/*
 * Collects a five-field feedback form and passes it to a mail app as a prefilled message to the
 * support address. onClick rejects the form with a toast if any trimmed field is empty. Otherwise
 * it joins the fields into labeled lines and sends them as the body of an ACTION_SENDTO mail
 * intent.
 */
package com.fenvitor.activity.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;
import com.fenvitor.utils.T;

/**
 * Send feedback
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_firstname, et_lastname, et_email, et_phone, et_questions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_feedback);
        setToolbarTitle(R.string.help_submit_question);

        findViewById(R.id.save).setOnClickListener(this);

        et_firstname = findViewById(R.id.feedback_firstname);
        et_lastname = findViewById(R.id.feedback_lastname);
        et_email = findViewById(R.id.feedback_email);
        et_phone = findViewById(R.id.feedback_phone);
        et_questions = findViewById(R.id.feedback_questions);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // Values are trimmed first, so a field holding only spaces counts as empty in the
                // check below.
                String firstname = et_firstname.getText().toString().trim();
                String lastname = et_lastname.getText().toString().trim();
                String email = et_email.getText().toString().trim();
                String phone = et_phone.getText().toString().trim();
                String questions = et_questions.getText().toString().trim();

                if (TextUtils.isEmpty(firstname) || TextUtils.isEmpty(lastname)
                        || TextUtils.isEmpty(email) || TextUtils.isEmpty(phone)
                        || TextUtils.isEmpty(questions)) {
                    T.showShort(this, R.string.tip_input_empty);
                    return;
                }

                // Each field becomes a "label: value" line. For example, first name "Ann" and last
                // name "Lee" give "firstname: Ann\nlastname: Lee", followed by the other three
                // lines.
                String text = "firstname: " + firstname;
                text += "\nlastname: " + lastname;
                text += "\nemail: " + email;
                text += "\nphone: " + phone;
                text += "\nquestions: " + questions;

                // send email
                try {
                    Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.support_email));
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback From MOSAIC");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // The activity only opens a draft, and the user still sends it from the mail
                    // app. If no mail app handles the intent, the exception is only printed.
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
