/*
 * Checks the typed-code path of QRCodeScanner with no camera involved. The scanner opens
 * InputVoucherCodeActivity. An empty entry is refused with a toast and keeps that screen open,
 * while a typed code comes back in the voucherCode extra. When that result is fed to the scanner,
 * the scanner finishes with a qrURL extra that wraps the code as a c= link, the form the card
 * screens accept.
 */
package com.telsarel.telsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    /** A code typed on the scanner's code screen goes back to Home as a business-code link. */
    @Test
    public void typedCodeReturnsAsABusinessCodeLink() {
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class).setup().get();
        scanner.findViewById(R.id.input_qr_code).performClick();
        Intent typing = shadowOf(scanner).getNextStartedActivity();
        assertEquals(InputVoucherCodeActivity.class.getName(), typing.getComponent().getClassName());

        InputVoucherCodeActivity input = Robolectric.buildActivity(InputVoucherCodeActivity.class, typing).setup().get();
        input.findViewById(R.id.redeem_textView).performClick();
        // With an empty field only the toast appears, and the activity must not finish.
        assertEquals("You did not enter a code", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        ((EditText) input.findViewById(R.id.edit_text)).setText("WELCOME5");
        input.findViewById(R.id.redeem_textView).performClick();
        assertTrue(input.isFinishing());
        Intent code = shadowOf(input).getResultIntent();
        assertEquals("WELCOME5", code.getStringExtra("voucherCode"));

        // receiveResult delivers the code as if the input screen had returned RESULT_OK to the
        // scanner.
        shadowOf(scanner).receiveResult(typing, Activity.RESULT_OK, code);
        assertTrue(scanner.isFinishing());
        assertEquals("https://stampcard.example/?c=WELCOME5", shadowOf(scanner).getResultIntent().getStringExtra("qrURL"));
    }
}
