package com.evmetro.android.obdii.elm327.ecusimfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app: the real ServerActivity under Robolectric, serving on TCP port 35000 until the
 * server reports CONNECTION_LOST or -Dserve.seconds (600 by default) run out. It prints the status
 * and the request shown whenever either changes. Surefire runs it only when named:
 * mvn -B -q test -Dtest=ServerActivityStart
 */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityStart {

    @Test
    public void serve() throws InterruptedException {
        ActivityController<ServerActivity> controller = Robolectric.buildActivity(ServerActivity.class).setup();
        ServerActivity activity = controller.get();
        TextView request = (TextView) activity.findViewById(R.id.textView_request);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("serve.seconds", 600);
        String shown = "";
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String screen = "status: " + activity.getActionBar().getSubtitle() + " | request: " + request.getText();
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
        }
        controller.destroy();
    }
}
