/*
 * Runs a QR scanner screen that returns its outcome to the calling activity and then closes. A
 * live camera view decodes only QR codes inside a box centred on the screen. An image chosen from
 * local storage is decoded the same way, once the read-storage permission is granted. A code typed
 * into InputVoucherCodeActivity is turned into a link instead. A decoded HmsScan is returned under
 * "SCAN_RESULT" and a typed code under "qrURL", both with RESULT_OK. The RemoteView that does the
 * scanning is created in onCreate, and every lifecycle callback of the activity is forwarded to
 * it.
 */
package com.telsarel.telsarel;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.io.IOException;

public class QRCodeScanner extends AppCompatActivity {
    private FrameLayout scanFrame;
    private RemoteView remoteView;
    private ImageView backButton;
    private ImageView pickImageButton;
    private ImageView flashButton;
    int screenWidth;
    int screenHeight;
    Dialog settingsDialog;
    /**
     * Side of the square scan box in dp; onCreate multiplies it by the display density to get
     * pixels.
     */
    final int scanBoxSize = 240;
    /**
     * Index 0 is the icon shown while the light is on and index 1 the icon shown while it is off;
     * initFlashButton depends on this order.
     */
    private int[] flashIcons = {
            R.drawable.flashlight_on,
            R.drawable.flashlight_off
    };

    private void initBackButton() {
        backButton = findViewById(R.id.back_img);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QRCodeScanner.this.finish();
            }
        });
    }

    private void initPickImageButton() {
        pickImageButton = findViewById(R.id.img_btn);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImageFromGallery();
            }
        });
    }

    /**
     * Called only from onRequestPermissionsResult, when storage access was refused and the system
     * says no rationale should be shown. Tapping outside closes the dialog. Its button opens this
     * app's details page in system settings, where the permission can be granted by hand.
     */
    private void showPermissionSettingsDialog() {
        settingsDialog = new Dialog(this);
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setContentView(R.layout.file_settings_popup);
        settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black_thirty_opacity)));
        settingsDialog.setCanceledOnTouchOutside(true);
        // Add the file settings listener to the permission warning dialog and show it
        settingsDialog.findViewById(R.id.file_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDialog.dismiss();
                Intent appSettingsIntent = new Intent();
                appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(appSettingsIntent);
            }
        });
        settingsDialog.show();
    }
    /**
     * Request code for InputVoucherCodeActivity. It differs from REQUEST_CODE_SCAN, so an OK
     * result for it is handled by the voucher branch of onActivityResult.
     */
    private final int APP_PENDING_INTENT = 100;
    public void pickImageFromGallery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This value must match the local constant in onRequestPermissionsResult, or a granted
            // permission would never start the picker.
            final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 4893;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_PERMISSION);
        } else {
            // With the permission already held, picking is handed straight to the scanner view.
            remoteView.selectPictureFromLocalFile();
        }
    }

    /**
     * Looks up the platform's "status_bar_height" dimension by name and returns its size in
     * pixels. It returns 0 when the resource id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    final int REQUEST_CODE_SCAN = 4371;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Process the picked image or the entered voucher code.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SCAN) {
            HmsScan[] hmsScanArray = null;
            try {
                // Load the selected image as a bitmap.
                Bitmap bittemp = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                // call decodeWithBitmap to decode the QR code from the selected local image.
                hmsScanArray = ScanUtil.decodeWithBitmap(
                        QRCodeScanner.this,
                        bittemp, // Bitmap to be parsed.
                        new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScanBase.QRCODE_SCAN_TYPE)
                            .setPhotoMode(true)
                            .create()
                );
                // Check whether the parsing is successful.
                if (hmsScanArray != null && hmsScanArray.length > 0 && hmsScanArray[0] != null && !TextUtils.isEmpty(hmsScanArray[0].getOriginalValue())) {
                    // Parsing success
                    // Return the scanning result.
                    Intent intent = new Intent();
                    intent.putExtra("SCAN_RESULT", hmsScanArray[0]);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if(resultCode == RESULT_OK) {
            Intent intent = new Intent();
            // The voucher code extra is appended to a fixed link prefix. A missing extra appends
            // the text "null".
            intent.putExtra("qrURL", "https://stampcard.example/?c=" + data.getStringExtra("voucherCode"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qr_code_scanner);
        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the status bar, so the top bar is
        // moved down by the bar's height below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        RelativeLayout topBarScanner = findViewById(R.id.top_bar_scanner);
        FrameLayout.LayoutParams topBarScannerLayoutParams = (FrameLayout.LayoutParams) topBarScanner.getLayoutParams();
        topBarScannerLayoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
        topBarScanner.setLayoutParams(topBarScannerLayoutParams);


        scanFrame = findViewById(R.id.rim);
        float density = getResources().getDisplayMetrics().density;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        Rect rect = new Rect();
        // Example: density 2.0 and a 1080x1920 screen give a 480 px box. The integer halves make
        // left 300, right 780, top 720 and bottom 1200.
        rect.left = screenWidth / 2 - (int) (scanBoxSize * density) / 2;
        rect.right = screenWidth / 2 + (int) (scanBoxSize * density) / 2;
        rect.top = screenHeight / 2 - (int) (scanBoxSize * density) / 2;
        rect.bottom = screenHeight / 2 + (int) (scanBoxSize * density) / 2;

        // Scanner view limited to the centered scan box, QR codes only.
        remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(HmsScan.QRCODE_SCAN_TYPE).build();
        // flashButton must be assigned here, before the light callback and initFlashButton use it.
        flashButton = findViewById(R.id.flush_btn);
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean visible) {
                // The callback only ever makes the flash button visible; nothing shown here hides
                // it again.
                if (visible) {
                    flashButton.setVisibility(View.VISIBLE);
                }
            }
        });

        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                //Check the result.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    // Return the scanning result.
                    Intent intent = new Intent();
                    //将信息返回给上一个界面
                    intent.putExtra("SCAN_RESULT", result[0]);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Forwards the activity's saved state to the scanner view before the view is attached to
        // the frame.
        remoteView.onCreate(savedInstanceState);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Adds the scanner view to the layout.
        scanFrame.addView(remoteView, params);

        initBackButton();
        initPickImageButton();
        initFlashButton();
        initVoucherInputButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The remaining overrides pass each lifecycle event on to the scanner view after calling
        // the superclass.
        remoteView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 4893;
        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                remoteView.selectPictureFromLocalFile();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionSettingsDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    private void initFlashButton() {
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getLightStatus is true while the light is on. The light is toggled first, then
                // the icon is set to match the new state.
                if(remoteView.getLightStatus()) {
                    remoteView.switchLight();
                    flashButton.setImageResource(flashIcons[1]);
                } else {
                    remoteView.switchLight();
                    flashButton.setImageResource(flashIcons[0]);
                }
            }
        });
    }

    private void initVoucherInputButton() {
        findViewById(R.id.input_qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QRCodeScanner.this, InputVoucherCodeActivity.class);
                // The typed code comes back through onActivityResult under the "voucherCode"
                // extra.
                startActivityForResult(intent, APP_PENDING_INTENT);
            }
        });
    }
}
