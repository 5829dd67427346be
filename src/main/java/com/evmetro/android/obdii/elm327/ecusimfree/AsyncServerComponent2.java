package com.evmetro.android.obdii.elm327.ecusimfree;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Plays an ELM327 adapter on CAN (ISO 15765-4, 11 bit, 500 kbaud) with spaces on and headers off.
 * It listens on TCP port 35000, serves one client at a time and answers each request from the
 * values on the screen; the UILink gets the connection, each request and the connection's end.
 */
public class AsyncServerComponent2 extends AsyncTask<Void, String, Void> {

    public static final int PORT = 35000;

    private final ServerActivity activity;
    private final UILink uiLink;
    private ServerSocket serverSocket;
    private Socket clientSocket;

    public AsyncServerComponent2(ServerActivity activity, UILink uiLink) {
        this.activity = activity;
        this.uiLink = uiLink;
    }

    // Binds on the UI thread, so that closeSockets() always finds the listening socket
    @Override
    protected void onPreExecute() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            // accept() then fails and the task ends
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            while (!isCancelled()) {
                clientSocket = serverSocket.accept();
                publishProgress(clientSocket.getInetAddress().getHostAddress() + " connected!");
                try {
                    serve(clientSocket.getInputStream(), clientSocket.getOutputStream());
                } catch (IOException e) {
                    // the client dropped the connection
                }
                clientSocket.close();
                publishProgress("CONNECTION_LOST");
            }
        } catch (IOException e) {
            // closeSockets() closed the listening socket
        }
        return null;
    }

    // Answers each request ending in '\r' until the client closes the connection
    private void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder request = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b != '\r') {
                request.append((char) b);
                continue;
            }
            publishProgress(request.toString());
            // the '\n' of a "\r\n" line end is dropped; the echo is sent if it was on as the request came
            String line = request.toString().replace("\n", "");
            String echo = ServerActivity.isEchoOn ? line + "\r" : "";
            String answer = echo + answer(line.replace(" ", "").toUpperCase());
            out.write((answer + "\r\r>").getBytes("ISO-8859-1"));
            out.flush();
            request.setLength(0);
        }
    }

    private String answer(String cmd) {
        if (cmd.startsWith("AT")) {
            if (cmd.equals("ATZ") || cmd.equals("ATI")) {
                return "ELM327 v1.5";
            }
            if (cmd.equals("ATE0") || cmd.equals("ATE1")) {
                ServerActivity.isEchoOn = cmd.equals("ATE1");
            }
            return "OK";
        }
        if (!cmd.matches("[0-9A-F]+")) {
            return "?";
        }
        if (cmd.startsWith("01")) {
            switch (cmd.substring(2)) {
                case "00":
                    return "41 00 00 39 00 00";
                case "0B":
                    return "41 0B" + bytes(activity.mapMaf, 1);
                case "0C":
                    return "41 0C" + bytes(activity.rpm * 4, 2);
                case "0D":
                    return "41 0D" + bytes(activity.speed, 1);
                case "10":
                    return "41 10" + bytes(activity.mapMaf * 100, 2);
            }
        } else if (cmd.equals("03")) {
            return "43" + dtcBytes(activity.dtcList.subList(0, 3));
        } else if (cmd.equals("07")) {
            return "47" + dtcBytes(activity.dtcList.subList(3, 6));
        } else if (cmd.equals("04")) {
            return "44";
        } else if (cmd.equals("0902")) {
            return activity.fillVinFrame().getResponse();
        }
        return "NO DATA";
    }

    // The value as count bytes, most significant first, each behind a space
    private static String bytes(int value, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = count - 1; i >= 0; i--) {
            result.append(String.format(" %02X", (value >> (8 * i)) & 0xFF));
        }
        return result.toString();
    }

    // The count of codes, then two bytes a code: its letter (P, C, B, U) in the top two bits, its
    // second character in the next two, then its last three hex digits
    private static String dtcBytes(List<String> codes) {
        StringBuilder result = new StringBuilder(bytes(codes.size(), 1));
        for (String code : codes) {
            int letter = "PCBU".indexOf(code.charAt(0));
            result.append(bytes((letter << 14) | (Integer.parseInt(code.substring(1), 16) & 0x3FFF), 2));
        }
        return result.toString();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        uiLink.useData(values);
    }

    public void closeSockets() {
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public void shutdown() {
        cancel(true);
    }
}
