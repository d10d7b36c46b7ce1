/*
 * Tests the WiFi path with loopback sockets playing the PC: the test opens server sockets, gives
 * the phone their address by broadcast, accepts its connections and exchanges newline-ended JSON
 * messages and size-framed files. While waiting, the helpers poll briefly and call device.idle or
 * device.sleep between polls, so the code under test keeps running while the test waits. Further
 * tests call MessageClient.toIntent and the FileClient framing directly, and check that queued
 * Task results are written only once a PC connects.
 */
package com.quameria.phonehelper.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore.Images;

import com.quameria.phonehelper.PhoneTest;
import com.quameria.phonehelper.stubs.Device;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;

public class WifiTest extends PhoneTest {
    /**
     * Loopback keeps the phone and the PC side on this machine.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * The reader thread in readLines fills this queue and awaitLine drains it, so the two threads
     * share lines through it.
     */
    private final BlockingQueue<String> fromPhone = new LinkedBlockingQueue<>();

    /** Accepts the phone's connection, letting the phone run meanwhile. */
    private Socket accept(ServerSocket server) throws IOException {
        // A 50 ms timeout turns the blocking accept into a poll; between polls device.idle() runs,
        // and once Device.WAIT_MS has passed the timeout is rethrown.
        server.setSoTimeout(50);
        long end = System.currentTimeMillis() + Device.WAIT_MS;
        while (true) {
            try {
                return server.accept();
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                device.idle();
            }
        }
    }

    private void readLines(Socket phone) {
        // Reads on its own thread because readLine blocks; on an IOException it queues "{}", a
        // line with no name that awaitLine skips.
        new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    fromPhone.add(line);
                }
            } catch (IOException e) {
                fromPhone.add("{}");
            }
        }).start();
    }

    /** The next line from the phone with the given name. */
    private JSONObject awaitLine(String name) throws Exception {
        long end = System.currentTimeMillis() + Device.WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // poll never blocks: on an empty queue the device sleeps 50 ms, and lines with other
            // names are dropped, so the first line with this name is returned.
            String line = fromPhone.poll();
            if (line == null) {
                device.sleep(50);
            } else if (name.equals(new JSONObject(line).optString("name"))) {
                return new JSONObject(line);
            }
        }
        throw new AssertionError("no " + name + " from the phone");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void pcTalksWithFileServiceOverMessageAndFileConnections() throws Exception {
        // Port 0 lets the system pick free ports; messages carries JSON lines and files carries
        // framed file transfers.
        try (ServerSocket messages = new ServerSocket(0); ServerSocket files = new ServerSocket(0)) {
            // The ipport extra is host:port of the message server, which the phone is expected to
            // connect to.
            shell("am broadcast -a phone.wifi.ip.port --es ipport " + HOST + ":" + messages.getLocalPort());
            Socket phone = accept(messages);
            readLines(phone);
            OutputStream out = phone.getOutputStream();
            // action.wifi.client gives the phone the file port as availPorts, and the phone is
            // then expected to connect to it.
            write(out, "{\"action\":\"action.wifi.client\",\"data\":{\"availPorts\":\"" + files.getLocalPort() + "\"}}\n");
            Socket fileSocket = accept(files);

            // A junk line comes first: the phone must skip it and still answer device.info with a
            // deviceInfo line whose data is a JSON string holding MODEL.
            write(out, "not json\n{\"action\":\"action.device.info\",\"data\":{\"isConnectionTask\":\"false\"}}\n");
            JSONObject info = awaitLine("deviceInfo");
            assertEquals(Build.MODEL, new JSONObject(info.getString("data")).getString("MODEL"));

            // Both the media entry and the file on disk are set up, so exporting module photo is
            // expected to send a.jpg over the file socket.
            insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.jpg", 1000, "image/jpeg");
            Files.write(device.file("/sdcard/DCIM/a.jpg").toPath(), "photo".getBytes(StandardCharsets.UTF_8));
            write(out, "{\"action\":\"action.export\",\"data\":{\"currentModule\":\"photo\"}}\n");
            awaitLine("export");
            fileSocket.setSoTimeout((int) Device.WAIT_MS);
            InputStream in = fileSocket.getInputStream();
            // Each file on the file socket is one JSON header line with fileName and size,
            // followed by exactly size bytes.
            JSONObject header = new JSONObject(FileClient.readLine(in));
            assertEquals("a.jpg", header.getString("fileName"));
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            FileClient.copy(in, received, header.getLong("size"));
            assertEquals("photo", received.toString("UTF-8"));

            // The PC-to-phone direction uses the same framing plus a type; the 3 bytes abc should
            // land at the path getImportFile gives for that name and type.
            write(fileSocket.getOutputStream(), "{\"fileName\":\"b.jpg\",\"type\":\"photo\",\"size\":3}\nabc");
            File pushed = StorageUtil.getImportFile(new JSONObject("{\"fileName\":\"b.jpg\",\"type\":\"photo\"}"));
            // The phone writes the file in the background, so the test waits until it reaches 3
            // bytes.
            await(() -> pushed.length() == 3);
            assertEquals("abc", StorageUtil.readToString(pushed.getPath()));
        } finally {
            // Stops the FileService whether or not the test passed.
            device.service.onDestroy();
        }
    }

    @Test
    public void linesBecomeBroadcastsAndFilesAreFramedByTheirSize() throws Exception {
        // The top-level action becomes the Intent action, data is passed on as a JSON string
        // extra, another top-level key (ids) becomes a string extra, and model is set to WIFI.
        Intent intent = MessageClient.toIntent("{\"action\":\"phone.sms.del\",\"data\":{\"ids\":\"1:2\"},\"ids\":\"3\"}");
        assertEquals("phone.sms.del", intent.getAction());
        assertEquals("1:2", new JSONObject(intent.getStringExtra("data")).getString("ids"));
        assertEquals("3", intent.getStringExtra("ids"));
        assertEquals("WIFI", intent.getStringExtra("model"));
        // A line that is not JSON, or that has no action, gives null instead of an Intent.
        assertNull(MessageClient.toIntent("not json"));
        assertNull(MessageClient.toIntent("{\"data\":\"no action\"}"));

        // The header is read byte by byte, so nothing past its newline is consumed; copy then
        // takes exactly 3 bytes, leaving def.
        InputStream in = new ByteArrayInputStream("{\"size\":3}\nabcdef".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"size\":3}", FileClient.readLine(in));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileClient.copy(in, out, 3);
        assertEquals("abc", out.toString("UTF-8"));
        // Only def (3 bytes) is left, so asking for 4 ends the stream early and throws
        // IOException.
        assertThrows(IOException.class, () -> FileClient.copy(in, new ByteArrayOutputStream(), 4));
        // The stream is now used up, and readLine returns null rather than an empty line.
        assertNull(FileClient.readLine(in));
    }

    @Test
    public void resultsWaitInTheOutboxUntilAPcIsConnected() throws Exception {
        // Closing the client and clearing the queue first means no connection or entry from
        // earlier tests remains.
        MessageClient.getInstance().close();
        Task.getInstance().clear();
        // dropped is cleared before any PC connects, so it must never arrive; first is queued
        // while disconnected and must be delivered after connect.
        add("dropped");
        Task.getInstance().clear();
        add("first");
        try (ServerSocket pc = new ServerSocket(0)) {
            MessageClient.getInstance().connect(HOST, pc.getLocalPort());
            Socket phone = accept(pc);
            readLines(phone);
            // second is queued after the connection is up; it must arrive after first.
            add("second");
            assertEquals("text of first", awaitLine("first").getString("data"));
            assertEquals("text of second", awaitLine("second").getString("data"));
            // An empty queue shows that no line beyond the two expected ones, such as dropped, was
            // sent.
            assertNull(fromPhone.poll());
        } finally {
            MessageClient.getInstance().close();
        }
    }

    /**
     * Saves "text of NAME" under the name and queues a Task entry whose JSON carries that name;
     * the line delivered to the PC has the name and, as data, the saved text.
     */
    private void add(String name) throws Exception {
        StorageUtil.saveToLocal(app, name, "text of " + name);
        Task.TaskContent content = new Task.TaskContent();
        content.taskName = name;
        content.object = new JSONObject().put("name", name);
        Task.getInstance().add(name, content);
    }
}
