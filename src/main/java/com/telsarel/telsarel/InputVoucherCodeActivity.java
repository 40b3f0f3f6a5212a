/*
 * Collects a voucher code typed by the user and returns it to the calling activity. The redeem
 * text calls submitCode, which rejects an empty entry with a toast and otherwise finishes with
 * RESULT_OK and the code in the voucherCode extra. The back control finishes without setting a
 * result. Losing focus on the text field hides the soft keyboard.
 */
package com.telsarel.telsarel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.data.MembershipDatabase;

public class InputVoucherCodeActivity extends AppCompatActivity {

    String voucherCode;
    EditText codeEditText;
    TextInputLayout codeInputLayout;
    ImageView starImage;
    TextView redeemText;

    public void submitCode() {
        voucherCode = codeEditText.getText().toString();
        // matches("") is true only for an empty string, so a code made only of spaces is still
        // returned.
        if (voucherCode.matches("")) {
            Toast.makeText(this, "You did not enter a code", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("voucherCode", voucherCode);
            setResult(AppCompatActivity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void click_go_back(View target) {
        // No result is set here, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_input_qr_code);
        MembershipDatabase database = MembershipDatabase.getInstance();
        database.getDatabase();

        redeemText = (TextView) findViewById(R.id.redeem_textView);
        starImage = (ImageView) findViewById(R.id.star_imageView);

        codeInputLayout = (TextInputLayout) findViewById(R.id.code_input);
        codeEditText = (EditText) findViewById(R.id.edit_text);

        codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false) InputVoucherCodeActivity.this.hideKeyboard(v);
            }
        });

        redeemText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputVoucherCodeActivity.this.submitCode();
            }
        });
    }
}
