package com.evmetro.android.obdii.elm327.ecusimfree;

/**
 * The VIN as the ELM327 shows it on CAN: the byte count, then frame 0 with the 49 02 01 header
 * and the first part, and frames 1 and 2 with the others, each character as a hex byte.
 */
public class CANVinNumberFrame {

    private final String[] framedata = {"", "", ""};

    // frame is 1 to 3
    public void setFramedata(int frame, String data) {
        framedata[frame - 1] = data;
    }

    // The answer to 0902, its lines separated by '\r'
    public String getResponse() {
        StringBuilder response = new StringBuilder();
        int count = 3;
        for (int i = 0; i < framedata.length; i++) {
            count += framedata[i].length();
            response.append('\r').append(i).append(':');
            if (i == 0) {
                response.append(" 49 02 01");
            }
            for (char c : framedata[i].toCharArray()) {
                response.append(String.format(" %02X", (int) c));
            }
        }
        return String.format("%03X", count) + response;
    }
}
