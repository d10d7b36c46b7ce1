/*
 * Stand-in for the PC side of the phone manager, for trying the WiFi connection by hand:
 *   java stubs/PcServer.java PORT [FOLDER]
 * It takes the phone's message connection on PORT and its file connections on PORT+1..PORT+3 and
 * tells the phone those ports (action.wifi.client). Each line typed on its input goes to the phone
 * as it is (one JSON object, {"action": ..., ...}); "file PATH TYPE" sends a file to import. It
 * prints each line the phone sends and stores each file the phone sends in FOLDER (pc-files).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcServer {
    private static final List<Socket> fileSockets = new ArrayList<>();
    private static int next = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : "pc-files");
        folder.mkdirs();
        for (int i = 1; i <= 3; i++) {
            ServerSocket fileServer = new ServerSocket(port + i);
            new Thread(() -> acceptFiles(fileServer, folder)).start();
        }
        ServerSocket server = new ServerSocket(port);
        System.out.println("waiting for the phone on port " + port);
        Socket phone = server.accept();
        System.out.println("phone connected from " + phone.getInetAddress().getHostAddress());
        Writer out = new OutputStreamWriter(phone.getOutputStream(), StandardCharsets.UTF_8);
        send(out, "{\"action\":\"action.wifi.client\",\"data\":{\"availPorts\":\""
                + (port + 1) + "|" + (port + 2) + "|" + (port + 3) + "\"}}");
        new Thread(() -> printLines(phone)).start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3 && "file".equals(words[0])) {
                sendFile(new File(words[1]), words[2]);
            } else if (!line.trim().isEmpty()) {
                send(out, line.trim());
            }
        }
        System.exit(0);
    }

    private static void send(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    private static void printLines(Socket phone) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println("phone: " + line);
            }
        } catch (IOException e) {
            System.out.println("message connection: " + e);
        }
        System.out.println("phone disconnected");
    }

    private static void acceptFiles(ServerSocket fileServer, File folder) {
        try {
            while (true) {
                Socket socket = fileServer.accept();
                synchronized (fileSockets) {
                    fileSockets.add(socket);
                }
                new Thread(() -> receiveFiles(socket, folder)).start();
            }
        } catch (IOException e) {
            System.out.println("file port " + fileServer.getLocalPort() + ": " + e);
        }
    }

    /** Each file from the phone: a header line {"fileName","size"}, then its bytes. */
    private static void receiveFiles(Socket socket, File folder) {
        try {
            InputStream in = socket.getInputStream();
            String header;
            while ((header = readLine(in)) != null) {
                String fileName = new File(field(header, "fileName")).getName();
                long size = Long.parseLong(field(header, "size"));
                File file = new File(folder, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out, size);
                }
                System.out.println("received " + file + " (" + size + " bytes)");
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("file connection: " + e);
        }
        synchronized (fileSockets) {
            fileSockets.remove(socket);
        }
    }

    /** A file to import: a header line {"fileName","type","size"}, then its bytes. */
    private static void sendFile(File file, String type) {
        Socket socket;
        synchronized (fileSockets) {
            if (fileSockets.isEmpty()) {
                System.out.println("no file connection yet");
                return;
            }
            socket = fileSockets.get(next++ % fileSockets.size());
        }
        synchronized (socket) {
            try (InputStream in = new FileInputStream(file)) {
                OutputStream out = socket.getOutputStream();
                String header = "{\"fileName\":\"" + escape(file.getName()) + "\",\"type\":\"" + escape(type)
                        + "\",\"size\":" + file.length() + "}\n";
                out.write(header.getBytes(StandardCharsets.UTF_8));
                copy(in, out, file.length());
                out.flush();
                System.out.println("sent " + file + " as " + type);
            } catch (IOException e) {
                System.out.println("send " + file + ": " + e);
            }
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("no " + name + " in " + json);
        }
        return matcher.group(2) != null ? matcher.group(2).replaceAll("\\\\(.)", "$1") : matcher.group(3);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String readLine(InputStream in) throws IOException {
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

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[8192];
        while (size > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (read == -1) {
                throw new IOException("stream ended early");
            }
            out.write(buffer, 0, read);
            size -= read;
        }
    }
}
