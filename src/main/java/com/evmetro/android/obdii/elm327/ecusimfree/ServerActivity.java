/*
 * Runs the screen of a simulated engine control unit. It starts AsyncServerComponent2 with this
 * activity and the uiLink callback, then keeps the values the user sets in package-visible fields:
 * rpm, speed and mapMaf from three knobs, six fault codes in dtcList, and a VIN in vinNumber that
 * fillVinFrame packs into frames. Text watchers and focus listeners check each edit. Valid values
 * are stored at once, invalid ones are reset to defaults on leaving the field, and a warning
 * dialog appears if the text is still invalid two seconds after the last keystroke. Server
 * messages come back through uiLink and update the subtitle or request text, or close the
 * activity. A self-reposting Handler task animates three LEDs until onDestroy stops it with the
 * server and any pending check.
 */
package com.evmetro.android.obdii.elm327.ecusimfree;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.beppi.knoblibrary.Knob;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServerActivity extends Activity {

    private final boolean isDtcCodesCleared = false;
    /**
     * 1-based index of the fault-code field edited last, read from the field's tag. Values 1 to 3
     * map to the stored fields and 4 to 6 to the pending fields in getLastEdTextByIndex and
     * setFocusByIndex.
     */
    private int lastViewIndex = 1;
    private TextView textRequest;
    private TextView textViewRpm;
    private TextView textViewSpeed;
    private TextView textViewMapMaf;
    /**
     * These are the simulated readings, set to knob state times 100, 10 and 10. They keep these
     * starting values until a knob first reports a state.
     */
    int rpm = 1000;
    int speed = 100;
    int mapMaf = 100;
    /**
     * Default codes in field order. Entry index-1 restores the field whose tag is index when that
     * field loses focus holding an invalid code.
     */
    private final List<String> dtcDefaultList = new ArrayList<>();
    /**
     * Accepted codes in the same order as the defaults. Entries are only replaced with set(index -
     * 1), never added or removed, so the list keeps its six slots.
     */
    final List<String> dtcList = new ArrayList<>();
    private final String defaultVinNumber = "1D4GP00R55B123456";
    String vinNumber = "1D4GP00R55B123456";
    /**
     * A single frame object is reused, and each fillVinFrame call overwrites its three parts.
     */
    private final CANVinNumberFrame vinFrame = new CANVinNumberFrame();
    /**
     * Static echo flag, reset to false whenever onCreate runs.
     */
    public static boolean isEchoOn;
    private AsyncServerComponent2 server;
    private EditText vinNumberText;
    private EditText storedDtc1;
    private EditText storedDtc2;
    private EditText storedDtc3;
    private EditText pendingDtc1;
    private EditText pendingDtc2;
    private EditText pendingDtc3;

    // Cycles the three status LEDs every 500 ms
    private final Handler ledHandler = new Handler();
    private int ledCount = 0;
    /**
     * ledCount 0 to 3 lights that many LEDs green, from left to right. For example, count 2 shows
     * two green and one white, then the count becomes 3. After 3 it wraps to 0, and the task
     * reposts itself every 500 ms until onDestroy removes it.
     */
    private final Runnable ledRun = new Runnable() {
        @Override
        public void run() {
            switch (ledCount) {
                case 0:
                    led1.setImageResource(R.drawable.ledwhite);
                    led2.setImageResource(R.drawable.ledwhite);
                    led3.setImageResource(R.drawable.ledwhite);
                    break;
                case 1:
                    led1.setImageResource(R.drawable.ledgreen);
                    led2.setImageResource(R.drawable.ledwhite);
                    led3.setImageResource(R.drawable.ledwhite);
                    break;
                case 2:
                    led1.setImageResource(R.drawable.ledgreen);
                    led2.setImageResource(R.drawable.ledgreen);
                    led3.setImageResource(R.drawable.ledwhite);
                    break;
                case 3:
                    led1.setImageResource(R.drawable.ledgreen);
                    led2.setImageResource(R.drawable.ledgreen);
                    led3.setImageResource(R.drawable.ledgreen);
                    break;
            }
            ledCount++;
            if (ledCount == 4) {
                ledCount = 0;
            }
            ledHandler.postDelayed(ledRun, 500);
        }
    };

    private ImageView led1;
    private ImageView led2;
    private ImageView led3;

    @Override
    public synchronized void onResume() {
        super.onResume();

    }

    @SuppressWarnings("deprecation")
    private void setStatus(String message) {
        ActionBar bar = getActionBar();
        bar.setSubtitle(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Display dsp = getWindowManager().getDefaultDisplay();
        Point sz = new Point();
        dsp.getSize(sz);
        int widthPixel = sz.x;
        int heightPixel = sz.y;

        // Buckets the screen size: 0 large, 1 normal, 2 small, -1 anything else. Only the normal
        // bucket changes the layout below.
        int device = -1;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            device = 0; // Large size
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            device = 1; // Normal size
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            device = 2; // Small size
        } else {
            device = -1;
        }
        TextView tv1 = (TextView) findViewById(R.id.textView1);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tv1.getLayoutParams());
        // textView1 spans the screen width minus 60 px. Normal-size screens at least 700 px wide
        // and at most 1500 px tall get a 55 px top margin and all others 75 px. For example,
        // 720x1280 gets 55, while 1080x1920 gets 75 because it is too tall.
        lp.width = widthPixel - 60;
        if (device == 1 && widthPixel >= 700 && heightPixel <= 1500) {
            lp.setMargins(0, 55, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_LEFT);
            tv1.setLayoutParams(lp);
        } else {
            lp.setMargins(0, 75, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_LEFT);
            tv1.setLayoutParams(lp);
        }
        vinNumberText = (EditText) findViewById(R.id.vinNumberText);
        storedDtc1 = (EditText) findViewById(R.id.editText_dtc1);
        storedDtc2 = (EditText) findViewById(R.id.editText_dtc2);
        storedDtc3 = (EditText) findViewById(R.id.editText_dtc3);
        pendingDtc1 = (EditText) findViewById(R.id.editText_dtc4);
        pendingDtc2 = (EditText) findViewById(R.id.editText_dtc5);
        pendingDtc3 = (EditText) findViewById(R.id.editText_dtc6);
        // AllCaps upper-cases typed letters, so "p0251" reaches the checks as "P0251". isDtcCode
        // only accepts the upper-case prefixes P, B, C and U.
        vinNumberText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        vinNumberText.addTextChangedListener(vinTextWatcherListener());
        vinNumberText.setOnFocusChangeListener(vinOnFocusChangeListener());
        storedDtc1.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        storedDtc2.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        storedDtc3.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        pendingDtc1.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        pendingDtc2.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        pendingDtc3.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Each watcher and focus listener captures its own field, so the field's tag selects its
        // dtcList slot.
        storedDtc1.addTextChangedListener(textWatcherListener(storedDtc1));
        storedDtc2.addTextChangedListener(textWatcherListener(storedDtc2));
        storedDtc3.addTextChangedListener(textWatcherListener(storedDtc3));
        pendingDtc1.addTextChangedListener(textWatcherListener(pendingDtc1));
        pendingDtc2.addTextChangedListener(textWatcherListener(pendingDtc2));
        pendingDtc3.addTextChangedListener(textWatcherListener(pendingDtc3));
        storedDtc1.setOnFocusChangeListener(onFocusChangeListener(storedDtc1));
        storedDtc2.setOnFocusChangeListener(onFocusChangeListener(storedDtc2));
        storedDtc3.setOnFocusChangeListener(onFocusChangeListener(storedDtc3));
        pendingDtc1.setOnFocusChangeListener(onFocusChangeListener(pendingDtc1));
        pendingDtc2.setOnFocusChangeListener(onFocusChangeListener(pendingDtc2));
        pendingDtc3.setOnFocusChangeListener(onFocusChangeListener(pendingDtc3));
        textRequest = (TextView) findViewById(R.id.textView_request);
        textViewRpm = (TextView) findViewById(R.id.textView_rpm);
        textViewSpeed = (TextView) findViewById(R.id.textView_speed);
        textViewMapMaf = (TextView) findViewById(R.id.textView_mapmaf);
        Knob knob1 = (Knob) findViewById(R.id.knob_rpm);
        knob1.setOnStateChanged(new Knob.OnStateChanged() {
            @Override
            public void onState(int state) {
                // A knob state of 25, for example, gives 2500 rpm. The speed and MAP/MAF knobs
                // scale by 10 instead.
                rpm = state * 100;
                textViewRpm.setText(String.valueOf(rpm));
            }
        });
        Knob knob2 = (Knob) findViewById(R.id.knob_speed);
        knob2.setOnStateChanged(new Knob.OnStateChanged() {
            @Override
            public void onState(int state) {
                speed = state * 10;
                textViewSpeed.setText(String.valueOf(speed));
            }
        });

        Knob knob3 = (Knob) findViewById(R.id.knob_mapmaf);
        knob3.setOnStateChanged(new Knob.OnStateChanged() {
            @Override
            public void onState(int state) {
                mapMaf = state * 10;
                textViewMapMaf.setText(String.valueOf(mapMaf));
            }
        });
        dtcDefaultList.add("P0251");
        dtcDefaultList.add("P0460");
        dtcDefaultList.add("P0890");
        dtcDefaultList.add("P0139");
        dtcDefaultList.add("P0172");
        dtcDefaultList.add("B1442");
        // dtcList starts as a copy of the defaults. The fields are then filled with the same six
        // codes in the same order.
        dtcList.addAll(dtcDefaultList);
        // These setText calls already run the watchers attached above, so each code is written
        // into its dtcList slot and lastViewIndex ends at pendingDtc3's tag.
        storedDtc1.setText("P0251");
        storedDtc2.setText("P0460");
        storedDtc3.setText("P0890");
        pendingDtc1.setText("P0139");
        pendingDtc2.setText("P0172");
        pendingDtc3.setText("B1442");
        // Setting the VIN text also runs its watcher, which stores the 17-character default into
        // vinNumber.
        vinNumberText.setText(defaultVinNumber);
        // vinNumber already holds the 17-character default here, so the substring ranges in
        // fillVinFrame are in bounds.
        fillVinFrame();
        led1 = (ImageView) findViewById(R.id.imageView_led1);
        led2 = (ImageView) findViewById(R.id.imageView_led2);
        led3 = (ImageView) findViewById(R.id.imageView_led3);

        setStatus(getString(R.string.no_device_connected_to_ecu));
        isEchoOn = false;

        // The server is created only after the fields, lists and VIN frame are initialised, so the
        // values are in place when execute is called.
        server = new AsyncServerComponent2(this, uiLink);
        server.execute();

        ledCount = 0;
        // The first LED step runs 500 ms after creation, starting from all white.
        ledHandler.postDelayed(ledRun, 500);
    }

    // The 17-character VIN is split 3 + 7 + 7 across three frames, so vinNumber must hold at
    // least 17 characters here. onCreate and the server, on each 0902 request, fill the frames.
    CANVinNumberFrame fillVinFrame() {
        vinFrame.setFramedata(1, vinNumber.substring(0, 3));
        vinFrame.setFramedata(2, vinNumber.substring(3, 10));
        vinFrame.setFramedata(3, vinNumber.substring(10, 17));
        return vinFrame;
    }

    /**
     * Accepts exactly five characters: a leading P, B, C or U, then four characters that parse as
     * a base-16 number other than "0000". For example, "P0A1F" passes, while "P0000", "X1234" and
     * "P12G4" fail.
     */
    private boolean isDtcCode(String input) {
        if (input.length() != 5) {
            return false;
        }
        if (input.substring(1).equals("0000")) {
            return false;
        }
        String num = input.substring(0, 1);

        if (!num.equals("P") && !num.equals("B") && !num.equals("C") && !num.equals("U")) {
            return false;
        }
        num = input.substring(1);
        try {
            Long.parseLong(num, 16);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    // TextWatcher: stores valid DTC input and
    // warns about invalid input after a pause
    private Timer timer = null;

    private TextWatcher textWatcherListener(final EditText editText) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int arg1,
                                      int i1, int i2) {
                // cancel the pending validation
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Records this field as the one edited last, even when the new text is invalid.
                // The focus listener later checks that field.
                lastViewIndex = Integer.parseInt(editText.getTag().toString());
                // A valid code is stored in its slot immediately. Invalid text leaves the slot's
                // previous code in place.
                if (isDtcCode(editText.getText().toString()) && editText.getText().toString().length() == 5) {
                    int index = Integer.parseInt(editText.getTag().toString());
                    dtcList.set(index - 1, editText.getText().toString());
                }
                // input timer
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The field is read and the dialog shown on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDtcCode(editText.getText().toString())) {
                                    displayMessageDialog(getString(R.string.dialog_dtc_isnot_hexnumber));
                                }
                            }
                        });
                    }
                }, 2000);
            }
        };
    }

    private TextWatcher vinTextWatcherListener() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int arg1,
                                      int i1, int i2) {
                // cancel the pending validation
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only text of exactly 17 characters replaces vinNumber, and other lengths keep
                // the previous VIN. The shared timer then warns if the length is still wrong after
                // two seconds.
                if (vinNumberText.getText().toString().length() == 17) {
                    vinNumber = vinNumberText.getText().toString();
                }

                // input timer
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (vinNumberText.getText().toString().length() != 17) {
                                    displayMessageDialog(getString(R.string.dialog_vinnumber_error));
                                }
                            }
                        });
                    }
                }, 2000);
            }
        };
    }

    private View.OnFocusChangeListener onFocusChangeListener(final EditText edt) {
        return new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The tag is the 1-based slot of this field in dtcList and dtcDefaultList.
                int index = Integer.parseInt(edt.getTag().toString());
                if (hasFocus) {

                    // On gaining focus, the field edited last is checked. If it holds an invalid
                    // code, focus is sent back to it. Otherwise this field's current text is
                    // stored in its slot, and the focused field is shown in red.
                    if (!isDtcCode(getLastEdTextByIndex().getText().toString())) {
                        setFocusByIndex();
                        if (!v.equals(edt)) {
                            displayMessageDialog(getString(R.string.dialog_dtc_isnot_hexnumber));
                        }
                    } else {
                        dtcList.set(index - 1, edt.getText().toString());
                    }
                    if (v.equals(edt)) {
                        edt.setTextColor(Color.RED);
                    }
                } else {
                    // On losing focus the text turns white again. Invalid text is replaced by the
                    // slot's default, for example "P04" in the field tagged 2 becomes "P0460", and
                    // the text watcher then stores that default in dtcList.
                    edt.setTextColor(Color.WHITE);
                    if (!isDtcCode(edt.getText().toString())) {
                        edt.setText(dtcDefaultList.get(index - 1));
                    } else {
                        dtcList.set(index - 1, edt.getText().toString());
                    }
                }
            }
        };
    }

    private View.OnFocusChangeListener vinOnFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On gaining focus, a VIN that is not 17 characters triggers the warning,
                    // otherwise it is stored. The field is red while focused.
                    if (vinNumberText.getText().toString().length() != 17) {
                        displayMessageDialog(getString(R.string.dialog_vinnumber_error));
                    } else {
                        vinNumber = vinNumberText.getText().toString();
                    }
                    vinNumberText.setTextColor(Color.RED);
                } else {
                    vinNumberText.setTextColor(Color.WHITE);
                    // On losing focus, a wrong-length VIN is reset to the default, which the text
                    // watcher then stores as vinNumber because it is 17 characters long.
                    if (vinNumberText.getText().toString().length() != 17) {
                        vinNumberText.setText(defaultVinNumber);
                    } else {
                        vinNumber = vinNumberText.getText().toString();
                    }
                }
            }
        };
    }

    // get last index pointer of Dtc text
    private EditText getLastEdTextByIndex() {
        // Any lastViewIndex outside 1 to 6 leaves this null.
        EditText edText = null;
        if (lastViewIndex == 1) {
            edText = storedDtc1;
        } else if (lastViewIndex == 2) {
            edText = storedDtc2;
        } else if (lastViewIndex == 3) {
            edText = storedDtc3;
        } else if (lastViewIndex == 4) {
            edText = pendingDtc1;
        } else if (lastViewIndex == 5) {
            edText = pendingDtc2;
        } else if (lastViewIndex == 6) {
            edText = pendingDtc3;
        }
        return edText;
    }

    // set focus last pointer of Dtc text
    private void setFocusByIndex() {
        // An index outside 1 to 6 moves focus nowhere.
        if (lastViewIndex == 1) {
            storedDtc1.requestFocus();
        } else if (lastViewIndex == 2) {
            storedDtc2.requestFocus();
        } else if (lastViewIndex == 3) {
            storedDtc3.requestFocus();
        } else if (lastViewIndex == 4) {
            pendingDtc1.requestFocus();
        } else if (lastViewIndex == 5) {
            pendingDtc2.requestFocus();
        } else if (lastViewIndex == 6) {
            pendingDtc3.requestFocus();
        }
    }

    // Display about dialog
    private void displayAboutDialog() {
        // The throwaway LinearLayout parent with attachToRoot false lets the inflated root get
        // layout parameters without being attached to anything.
        LayoutInflater inflater = LayoutInflater.from(this);
        View scanView = inflater.inflate(R.layout.about,
                new LinearLayout(getApplicationContext()), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView about = (TextView) scanView.findViewById(R.id.text_about2);
        // LinkMovementMethod makes the HTML anchor set on the next line respond to taps.
        about.setMovementMethod(LinkMovementMethod.getInstance());
        about.setText(Html.fromHtml("<a href=https://play.google.com/store/apps/details?id=com.evmetro.android.obdii.elm327.ecusimpro>ECU ENGINE PRO</a>"));
        builder.setView(scanView);
        // The empty listener adds an OK button, and the dialog closes itself when the button is
        // tapped.
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Also called by the validation timers, on the UI thread.
     */
    private void displayMessageDialog(String msg) {
        // Shows the message in a scrollable text view with a single YES button that only closes
        // the dialog.
        LayoutInflater inflater = LayoutInflater.from(this);
        View scanView = inflater.inflate(R.layout.dtc_err_msg,
                new LinearLayout(getApplicationContext()), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView text = (TextView) scanView
                .findViewById(R.id.text_dialog);
        text.setMovementMethod(new ScrollingMovementMethod());
        text.setText(msg);

        builder.setTitle(getString(R.string.app_name));
        builder.setIcon(R.drawable.app_logo);
        builder.setView(scanView);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void displayMessageWithLinkDialog(String msg) {
        // Uses the same layout as displayMessageDialog and also fills text_web with a tappable
        // link. It is shown when uiLink reports a connection as lost.
        LayoutInflater inflater = LayoutInflater.from(this);
        View scanView = inflater.inflate(R.layout.dtc_err_msg,
                new LinearLayout(getApplicationContext()), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView text = (TextView) scanView
                .findViewById(R.id.text_dialog);
        TextView text2 = (TextView) scanView
                .findViewById(R.id.text_web);
        text2.setMovementMethod(LinkMovementMethod.getInstance());
        text2.setText(Html.fromHtml("<a href=https://play.google.com/store/apps/details?id=com.evmetro.android.obdii.elm327.ecusimpro>ECU ENGINE PRO</a>"));
        text.setText(msg);

        builder.setTitle(getString(R.string.app_name));
        builder.setIcon(R.drawable.app_logo);
        builder.setView(scanView);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.server_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the settings item is handled, and it opens the about dialog. Returning false for
        // other items leaves them to default handling.
        if (id == R.id.action_settings) {
            displayAboutDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Sockets are closed, the server shut down, and the LED cycle and a pending input check
        // stopped before the activity's own teardown.
        server.closeSockets();
        server.shutdown();
        ledHandler.removeCallbacks(ledRun);
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /*
     * Receives the data reported by the server component
     */
    private final UILink uiLink = new UILink() {
        // Only data[0] is read. Its text is compared against connection markers, ignored when
        // empty, or shown as the latest request.
        @Override
        public void useData(String... data) {
            String result = data[0];

            String message = "";
            // Every '\n' is dropped while other characters, including '\r', are kept. For example,
            // "010C\n" becomes "010C".
            for (int i = 0; i < result.length(); i++) {
                if (result.charAt(i) != '\n') {
                    message += result.charAt(i);
                }
            }
            // A connect report shows a toast and the subtitle, then returns early so it never
            // reaches the request text view.
            if (message.contains("connected!")) {
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_LONG).show();
                setStatus(message);

                // The 200 ms ticks do nothing. onFinish fires once after 1000 ms, showing the
                // lost-connection dialog and restoring the idle subtitle.
                CountDownTimer countDownStartUP = new CountDownTimer(1000, 200) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // after one second, report the connection as lost
                        displayMessageWithLinkDialog(getString(R.string.sever_connection_lost));
                        setStatus(getString(R.string.no_device_connected_to_ecu));
                    }
                };
                countDownStartUP.start();
                return;
            }
            // There is no return after finish(), so the message also falls through to the request
            // text below.
            if (message.equals("CONNECTION_LOST")) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            }
            // Input made only of newlines becomes empty here and leaves the request text
            // unchanged.
            if (message.equals("")) {
                return;

            }
            textRequest.setText(message);


        }
    };

}
