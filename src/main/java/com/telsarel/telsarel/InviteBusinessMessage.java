/*
 * Lets the user invite a business by opening a chat thread with it in an installed messaging app.
 * onCreate fills the thank-you text and business name from the businessName extra, then wires the
 * send button. setupSendButton checks connectivity, then asks the package manager for either of
 * two app packages. If one is installed it opens a view intent on a user-thread link built from
 * the businessID extra; if neither is, it shows a popup without a title. When offline, the invite
 * layout is replaced by a tech-issue message. The back control and the tech-issue button both
 * finish with RESULT_OK.
 */
package com.telsarel.telsarel;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telsarel.telsarel.utilities.CheckInternetUtility;

public class InviteBusinessMessage extends AppCompatActivity {

    Bundle extras;
    LinearLayout inviteLayout;
    LinearLayout messageLayout;
    Button sendButton;
    TextView thankYouText;
    TextView businessNameText;
    ImageView businessLogo;

    /**
     * Hides the invite form and reuses the message layout: the text and button label come from
     * string resources, and the button finishes with RESULT_OK.
     */
    public void showTechIssue() {
        inviteLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        TextView messageText = (TextView)findViewById(R.id.message_textView);
        messageText.setText(getResources().getString(R.string.tech_issue));
        TextView buttonText = (TextView)findViewById(R.id.message_button_textView);
        buttonText.setText(getResources().getString(R.string.back));
        findViewById(R.id.message_button_textView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InviteBusinessMessage.this.setResult(AppCompatActivity.RESULT_OK);
                InviteBusinessMessage.this.finish();
            }
        });
    }

    public void click_go_back(View target) {
        setResult(AppCompatActivity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_invite_message);
        extras = getIntent().getExtras();
        inviteLayout = (LinearLayout)findViewById(R.id.invite_business_linearLayout);
        thankYouText = (TextView)findViewById(R.id.thank_you_textView);
        sendButton = (Button)findViewById(R.id.send_message_button);
        businessLogo = (ImageView)findViewById(R.id.business_logo_imageView);
        businessNameText = (TextView)findViewById(R.id.business_name_textView);
        messageLayout = (LinearLayout)findViewById(R.id.message_linearLayout);
        // The businessName extra is formatted into the suggest_send_message string and is also
        // shown on its own as the business name.
        thankYouText.setText(String.format(getResources().getString(R.string.suggest_send_message), extras.getString("businessName")));
        businessNameText.setText(extras.getString("businessName"));
        setupSendButton();
    }

    public void setupSendButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (CheckInternetUtility.isConnected(InviteBusinessMessage.this)) {
                    PackageManager packageManager = getPackageManager();
                    // Looks up the first package, and tries the second only after a
                    // NameNotFoundException; the flag ends true if either lookup succeeds.
                    Boolean messengerInstalled = true;
                    try {
                        packageManager.getPackageInfo("com.facebook.orca", PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException e) {
                        messengerInstalled = false;
                        try {
                            packageManager.getPackageInfo("com.facebook.mlite", PackageManager.GET_ACTIVITIES);
                            messengerInstalled = true;
                        } catch (PackageManager.NameNotFoundException error) {
                            messengerInstalled = false;
                        }
                    }

                    if(messengerInstalled) {
                        Intent intent;
                        // The thread link is the scheme prefix followed by the businessID extra;
                        // if the extra is missing, string concatenation appends the text null.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user-thread/" + extras.getString("businessID")));
                        startActivity(intent);
                    } else {
                        final Dialog alertDialog = new Dialog(InviteBusinessMessage.this);

                        // The no-title feature has to be requested before setContentView, or the
                        // dialog throws.
                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertDialog.setContentView(R.layout.alert_popup);
                        TextView title = (TextView) alertDialog.findViewById(R.id.title);
                        title.setText(getResources().getString(R.string.messenger_not_installed_title));
                        TextView message = (TextView) alertDialog.findViewById(R.id.message);
                        message.setText(getResources().getString(R.string.messenger_not_installed_message));
                        Button button = (Button) alertDialog.findViewById(R.id.button);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                alertDialog.cancel();
                            }
                        });

                        alertDialog.show();
                        // The window is sized after show so the popup fills the screen width, and
                        // its default dialog background is replaced by a fully transparent one.
                        Window window = alertDialog.getWindow();
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
                    }

                } else {
                    // When offline, nothing is launched and the tech-issue message replaces the
                    // invite form.
                    showTechIssue();
                }


            }
        });
    }
}
