/*
 * Checks the screen of ServerActivity under Robolectric without any client: the startup status and
 * the timed LED steps, the readouts of the three knobs, the checks on the trouble-code and VIN
 * fields, the warning dialogs they raise and the about dialog. Each test gets a freshly set-up
 * activity, and tearDown destroys it unless the test already did. The field tests move focus to
 * another field before asserting, because that is when a wrong entry is put back.
 */
package com.evmetro.android.obdii.elm327.ecusimfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.beppi.knoblibrary.Knob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    private ActivityController<ServerActivity> controller;
    private ServerActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(ServerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private int ledResource(int id) {
        // The drawable's shadow gives the resource id it was built from, so LED colours compare as
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsNoDeviceStatusAndStepsLeds() {
        assertEquals(activity.getString(R.string.no_device_connected_to_ecu),
                activity.getActionBar().getSubtitle());
        // Advancing the main looper's clock by one second runs what was posted with delays up to
        // then; after that only the first LED is green.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ledgreen, ledResource(R.id.imageView_led1));
        assertEquals(R.drawable.ledwhite, ledResource(R.id.imageView_led2));
        assertEquals(R.drawable.ledwhite, ledResource(R.id.imageView_led3));
        controller.destroy();
        // After destroy, another second must still leave the second LED white, so no further step
        // lights it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ledwhite, ledResource(R.id.imageView_led2));
    }

    @Test
    public void knobsShowTheirValues() {
        ((Knob) activity.findViewById(R.id.knob_rpm)).setProgress(30);
        ((Knob) activity.findViewById(R.id.knob_speed)).setProgress(12);
        ((Knob) activity.findViewById(R.id.knob_mapmaf)).setProgress(5);
        // Progress maps to rpm times 100, and to speed and MAP/MAF times 10.
        assertEquals("3000", text(R.id.textView_rpm));
        assertEquals("120", text(R.id.textView_speed));
        assertEquals("50", text(R.id.textView_mapmaf));
    }

    @Test
    public void troubleCodeFieldsKeepValidCodesAndRestoreInvalidOnes() {
        EditText dtc1 = (EditText) activity.findViewById(R.id.editText_dtc1);
        EditText dtc2 = (EditText) activity.findViewById(R.id.editText_dtc2);
        EditText dtc3 = (EditText) activity.findViewById(R.id.editText_dtc3);
        dtc1.requestFocus();
        dtc1.setText("P0A1F");
        dtc2.requestFocus();
        dtc2.setText("X0123");
        dtc3.requestFocus();
        dtc3.setText("");
        // Moving focus back to the first field is what runs the check of the third, emptied one.
        dtc1.requestFocus();
        assertEquals("P0A1F", dtc1.getText().toString());
        // The invalid X0123 and the empty entry are replaced by P0460 and P0890 rather than kept.
        assertEquals("P0460", dtc2.getText().toString());
        assertEquals("P0890", dtc3.getText().toString());
    }

    private String warningAfterPause(int id, String input) throws InterruptedException {
        ((EditText) activity.findViewById(id)).setText(input);
        // Real time must pass because the warning comes only after a pause; idle() then runs what
        // has been posted to the main looper by then.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's views must be bound to the main looper, which shows the dialog was built on
        // the main thread.
        assertEquals(Looper.getMainLooper(), dialog.getWindow().getDecorView().getHandler().getLooper());
        return ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString();
    }

    @Test
    public void wrongCodeAndVinAreWarnedOnTheMainThreadAfterAPause() throws InterruptedException {
        assertEquals(activity.getString(R.string.dialog_dtc_isnot_hexnumber),
                warningAfterPause(R.id.editText_dtc1, "X0123"));
        assertEquals(activity.getString(R.string.dialog_vinnumber_error),
                warningAfterPause(R.id.vinNumberText, "2HGES165"));
    }

    @Test
    public void vinFieldKeepsFullVinAndRestoresWrongLength() {
        EditText vin = (EditText) activity.findViewById(R.id.vinNumberText);
        EditText dtc1 = (EditText) activity.findViewById(R.id.editText_dtc1);
        vin.requestFocus();
        vin.setText("2HGES16575H123456");
        dtc1.requestFocus();
        assertEquals("2HGES16575H123456", vin.getText().toString());
        vin.requestFocus();
        vin.setText("2HGES165");
        dtc1.requestFocus();
        // A wrong length brings back 1D4GP00R55B123456, not the VIN accepted just before, so the
        // field restores a fixed value rather than its last valid one.
        assertEquals("1D4GP00R55B123456", vin.getText().toString());
    }

    @Test
    public void aboutMenuOpensDialogWithLink() {
        // The about dialog opens from the action_settings menu item; its text must carry at least
        // one URLSpan, since links[0] is read.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView about = (TextView) dialog.findViewById(R.id.text_about2);
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertEquals("ECU ENGINE PRO", about.getText().toString());
        assertTrue(links[0].getURL().endsWith("ecusimpro"));
    }
}
