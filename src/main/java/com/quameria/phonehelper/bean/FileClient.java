package com.quameria.phonehelper.bean;

import android.content.Context;
import android.util.Log;

import com.quameria.phonehelper.utils.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file connections to the PC. A file each way is one header line of JSON, then its bytes:
 * to the PC {"fileName","size"}; from the PC {"fileName","type","size"}, stored at
 * StorageUtil.getImportFile(header).
 */
public class FileClient {
    private static final String TAG = FileClient.class.getSimpleName();
    private static FileClient instance;
    private Context context;
    private String ip;
    private final List<Socket> sockets = new ArrayList<>();
    private int next = 0;

    public static synchronized FileClient getInstance() {
        if (instance == null) {
            instance = new FileClient();
        }
        return instance;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    /**
     * Remembers the PC's address for the file connections.
     */
    public void initSocket(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Starts a new set of file connections, on the given ports, in place of the old one.
     */
    public void initClient(String[] ports) {
        Log.i(TAG, "initClient: " + ports.length + " ports");
        close();
    }

    public boolean connect(String ip, int port) {
        try {
            Socket socket = new Socket(ip, port);
            synchronized (sockets) {
                sockets.add(socket);
            }
            new Thread(() -> receive(socket), "FileClient").start();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "connect: " + ip + ":" + port, e);
            return false;
        }
    }

    /**
     * Sends the file to the PC over the next of the connections; false when none is open.
     */
    public boolean sendFile(File file) {
        Socket socket;
        synchronized (sockets) {
            if (sockets.isEmpty()) {
                return false;
            }
            socket = sockets.get(next++ % sockets.size());
        }
        synchronized (socket) {
            try (InputStream in = new FileInputStream(file)) {
                JSONObject header = new JSONObject();
                header.put("fileName", file.getName());
                header.put("size", file.length());
                OutputStream out = socket.getOutputStream();
                out.write((header.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                copy(in, out, file.length());
                out.flush();
                return true;
            } catch (IOException | JSONException e) {
                Log.e(TAG, "sendFile: " + file, e);
                return false;
            }
        }
    }

    private void receive(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String line;
            while ((line = readLine(in)) != null) {
                JSONObject header = new JSONObject(line);
                File file = StorageUtil.getImportFile(header);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out, header.getLong("size"));
                }
                Log.i(TAG, "receive: " + file);
            }
        } catch (IOException | JSONException e) {
            Log.i(TAG, "receive: " + e);
        }
        synchronized (sockets) {
            sockets.remove(socket);
        }
    }

    /**
     * The bytes up to the next '\n' as UTF-8 text, or null at the end of the stream.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    /**
     * Copies exactly size bytes; an early end of the stream is an error.
     */
    static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[8192];
        long left = size;
        while (left > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read == -1) {
                throw new IOException("stream ended " + left + " bytes early");
            }
            out.write(buffer, 0, read);
            left -= read;
        }
    }

    public void close() {
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            sockets.clear();
        }
    }
}
