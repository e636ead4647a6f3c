/*
 * Shows the contact screen and turns each of its four contact rows into an intent for another app:
 * a mail draft, a dialer entry or a view of a link. onClick picks the intent from the clicked
 * view's id and reads each target address from string resources.
 */
package com.fenvitor.activity.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;

/**
 * Contact Us
 */
public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_contactus);
        setToolbarTitle(R.string.help_contact_us);
        // All four rows share this one listener, so a new row needs both a listener here and a
        // case in onClick, or its clicks do nothing.
        findViewById(R.id.contact_email).setOnClickListener(this);
        findViewById(R.id.contact_phone).setOnClickListener(this);
        findViewById(R.id.contact_facebook).setOnClickListener(this);
        findViewById(R.id.contact_twitter).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_email:
                // send email
                try {
                    // The mailto scheme with ACTION_SENDTO keeps the choice to mail apps; if none
                    // is installed, startActivity throws ActivityNotFoundException, which the
                    // catch below only prints.
                    Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.support_email));
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "General Inquiry From MOSAIC");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.contact_phone:
                // dial phone
                try {
                    Uri uri = Uri.parse("tel:" + getResources().getString(R.string.support_telephone));
                    // ACTION_DIAL only fills the number into the dialer, so the user still places
                    // the call and no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.contact_facebook:
                // facebook
                Uri facebookUri = Uri.parse(getResources().getString(R.string.support_facebook));
                // Unlike the two cases above, the two link intents run without a try block, so a
                // missing handler for the link propagates out of onClick.
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookUri);
                startActivity(facebookIntent);
                break;
            case R.id.contact_twitter:
                Uri twitterUri = Uri.parse(getResources().getString(R.string.support_twitter));
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW, twitterUri);
                startActivity(twitterIntent);
                break;
        }
    }
}
