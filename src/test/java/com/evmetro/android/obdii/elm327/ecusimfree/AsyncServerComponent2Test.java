package com.evmetro.android.obdii.elm327.ecusimfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import it.beppi.knoblibrary.Knob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Talks to the server of a real ServerActivity over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncServerComponent2Test {

    private ActivityController<ServerActivity> controller;
    private ServerActivity activity;
    private Socket client;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(ServerActivity.class).setup();
        activity = controller.get();
        // The connect needs the server socket to be bound once setup() returns; the 5 s timeout
        // makes a read that gets no answer throw instead of blocking.
        client = new Socket("127.0.0.1", AsyncServerComponent2.PORT);
        client.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws IOException {
        client.close();
        // The closing test destroys the activity itself, so a second destroy is skipped.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private String ask(String request) throws IOException {
        client.getOutputStream().write((request + "\r").getBytes("ISO-8859-1"));
        InputStream in = client.getInputStream();
        StringBuilder answer = new StringBuilder();
        int b;
        while ((b = in.read()) != '>') {
            answer.append((char) b);
        }
        return answer.toString();
    }

    // Runs what the server posted to the screen until the condition holds, 5 s at most
    private boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit; each round runs the progress updates the task
        // posted to the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void connectingShowsClientInStatus() throws Exception {
        assertTrue(idleUntil(() -> "127.0.0.1 connected!".equals(activity.getActionBar().getSubtitle())));
    }

    @Test
    public void liveDataFollowsKnobsAndRequestIsShown() throws Exception {
        ((Knob) activity.findViewById(R.id.knob_rpm)).setProgress(30);
        // 2E E0 is 12000, four times the rpm of 3000 that progress 30 gives, as the server sends
        // rpm times four in two bytes.
        assertEquals("41 0C 2E E0\r\r", ask("01 0c"));
        TextView request = (TextView) activity.findViewById(R.id.textView_request);
        assertTrue(idleUntil(() -> "01 0c".equals(request.getText().toString())));
    }

    @Test
    public void troubleCodesFollowFields() throws Exception {
        type(R.id.editText_dtc1, "C1234");
        type(R.id.editText_dtc5, "U0001");
        // C1234 puts C, index 1 of "PCBU", in the top two bits: 0x4000 | 0x1234 = 52 34; in the
        // answer to 07, which lists the second three codes, U0001 gives 0xC000 | 0x0001 = C0 01.
        assertEquals("43 03 52 34 04 60 08 90\r\r", ask("03"));
        assertEquals("47 03 01 39 C0 01 94 42\r\r", ask("07"));
    }

    @Test
    public void vinFollowsField() throws Exception {
        type(R.id.vinNumberText, "2HGES16575H123456");
        // 014 is 3 for the header plus 17 characters, 20 in hex; the expected split is 3, 7 and 7
        // characters.
        assertEquals("014\r0: 49 02 01 32 48 47\r1: 45 53 31 36 35 37 35\r2: 48 31 32 33 34 35 36\r\r",
                ask("0902"));
    }

    @Test
    public void ate1TurnsEchoOn() throws Exception {
        assertEquals("OK\r\r", ask("ATE1"));
        // With echo on, the request comes back first, followed by '\r'.
        assertEquals("0100\r41 00 00 39 00 00\r\r", ask("0100"));
    }

    @Test
    public void unparsableRequestGetsQuestionMark() throws Exception {
        assertEquals("?\r\r", ask("HELLO"));
    }

    @Test
    public void closingClientFinishesActivityAndDestroyFreesPort() throws Exception {
        client.close();
        // Closing makes the server's read end and publish CONNECTION_LOST, which the test expects
        // to finish the activity; the new ServerSocket throws if destroy left port 35000 bound.
        assertTrue(idleUntil(() -> activity.isFinishing()));
        controller.destroy();
        new ServerSocket(AsyncServerComponent2.PORT).close();
    }

    @Test
    public void answersFollowElm327Rules() throws Exception {
        ((Knob) activity.findViewById(R.id.knob_rpm)).setProgress(80);
        ((Knob) activity.findViewById(R.id.knob_mapmaf)).setProgress(25);
        // Progress 80 gives rpm 8000, sent as 32000 = 0x7D00; a MAP/MAF of 250 comes back as FA
        // for 010B and as 25000 = 0x61A8 for 0110.
        assertEquals("41 0C 7D 00\r\r", ask("010C"));
        assertEquals("41 10 61 A8\r\r", ask("0110"));
        assertEquals("41 0B FA\r\r", ask("010B"));
        assertEquals("41 0D 64\r\r", ask("010D"));
        assertEquals("ELM327 v1.5\r\r", ask("atz"));
        // Spaces are dropped and letters upper-cased before matching, so "atz" and "AT SP 6" are
        // understood; AT commands other than ATZ and ATI get OK.
        assertEquals("OK\r\r", ask("AT SP 6"));
        assertEquals("NO DATA\r\r", ask("0105"));
        assertEquals("NO DATA\r\r", ask("0904"));
        assertEquals("44\r\r", ask("04"));
    }
}
