/*
 * Keeps one message socket to the PC at a time. connect closes the previous socket, connects with
 * a timeout, starts a reader thread and then flushes Task's queued results. The reader turns each
 * line into a broadcast through toIntent and, when the stream ends or fails, closes the client
 * only if its socket is still the current one. The socket and writer are shared by caller threads
 * and the reader and are guarded by the instance monitor; a non-null writer is what isConnected
 * reports.
 */
package com.quameria.phonehelper.bean;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message connection to the PC: one JSON object a line, UTF-8, both ways. A line from the PC
 * {"action": A, k: v, ...} is broadcast as Intent(A) with each other key as a String extra and
 * "model"="WIFI".
 */
public class MessageClient {
    private static final String TAG = MessageClient.class.getSimpleName();
    /**
     * Milliseconds; Socket.connect gives up after this long and connect returns false.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static MessageClient instance;
    /**
     * Must be set through initContext before a connection delivers a line, because read broadcasts
     * through it.
     */
    private Context context;
    private Socket socket;
    private Writer writer;

    public static synchronized MessageClient getInstance() {
        if (instance == null) {
            instance = new MessageClient();
        }
        return instance;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    public boolean connect(String ip, int port) {
        // Closing first means a failed attempt leaves the client disconnected rather than still on
        // the old socket.
        close();
        Socket newSocket = new Socket();
        try {
            // The connect runs outside the lock, so a slow or timing-out attempt doesn't block
            // send or isConnected on other threads.
            newSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            synchronized (this) {
                socket = newSocket;
                writer = new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.e(TAG, "connect: " + ip + ":" + port, e);
            return false;
        }
        // The thread starts only after socket is assigned, so its later socket == from check
        // matches this connection.
        new Thread(() -> read(newSocket), "MessageClient").start();
        // isConnected is now true, so Task.sendQueued sends every result queued while
        // disconnected.
        Task.getInstance().sendQueued();
        return true;
    }

    public synchronized boolean isConnected() {
        return writer != null;
    }

    /**
     * Writes the object as one line; does nothing while not connected.
     */
    public synchronized void send(JSONObject object) {
        // Objects sent while disconnected are dropped; queueing is left to Task, which checks
        // isConnected before it sends.
        if (writer == null) {
            return;
        }
        try {
            writer.write(object.toString() + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "send: ", e);
            // A write failure drops the connection; the reader thread then finds socket no longer
            // equal to its own and does not close again.
            close();
        }
    }

    private void read(Socket from) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                Intent intent = toIntent(line);
                if (intent != null) {
                    context.sendBroadcast(intent);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "read: " + e);
        }
        synchronized (this) {
            // The identity check stops a reader thread that ends after a reconnect from closing
            // the newer connection.
            if (socket == from) {
                close();
            }
        }
    }

    /**
     * The broadcast for a line from the PC, or null when the line is no JSON object with an action.
     */
    public static Intent toIntent(String line) {
        try {
            JSONObject object = new JSONObject(line);
            // getString throws when "action" is missing, and the constructor throws for a line
            // that is no JSON object; either way the catch returns null.
            Intent intent = new Intent(object.getString("action"));
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"action".equals(key)) {
                    // Every value becomes text: {"action":"x","id":5,"ok":true} gives extras
                    // id="5" and ok="true", and a JSON null gives "null".
                    intent.putExtra(key, String.valueOf(object.get(key)));
                }
            }
            // Put last, so a "model" key sent by the PC is overwritten with "WIFI".
            intent.putExtra("model", "WIFI");
            return intent;
        } catch (JSONException e) {
            Log.w(TAG, "toIntent: skipped " + line);
            return null;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when socket.close throws, so isConnected reports false afterwards.
        socket = null;
        writer = null;
    }
}
