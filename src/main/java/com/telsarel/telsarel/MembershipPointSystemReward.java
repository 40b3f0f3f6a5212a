package com.telsarel.telsarel;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The voucher a redeemed points reward gave: business name, reward and the voucher code to show
 * at the till. The points were taken when the voucher was made, so the result is RESULT_OK and
 * the opening card screen reloads its points.
 */
public class MembershipPointSystemReward extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_point_system_reward);
        Bundle extras = getIntent().getExtras();

        TextView name = findViewById(R.id.business_name_textView);
        TextView description = findViewById(R.id.reward_description_textView);
        TextView code = findViewById(R.id.voucher_code_textView);
        name.setText(extras.getString("business_business_name"));
        description.setText(extras.getString("reward_description"));
        code.setText(extras.getString("voucherCode"));

        if (extras.getString("business_background_color") != null) {
            findViewById(R.id.reward_linearLayout).setBackgroundColor(Color.parseColor(extras.getString("business_background_color")));
        }
        if (extras.getString("business_main_text_color") != null) {
            int textColor = Color.parseColor(extras.getString("business_main_text_color"));
            name.setTextColor(textColor);
            description.setTextColor(textColor);
            code.setTextColor(textColor);
        }

        setResult(RESULT_OK);
        findViewById(R.id.ok).setOnClickListener(v -> finish());
    }
}
