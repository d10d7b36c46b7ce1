/*
 * Stand-in: the phone with adb, as a program. It starts the app under Robolectric (see Device) and
 * runs each adb-shell line read from standard input, printing what it prints, until "exit". Between
 * lines the phone keeps running: its main looper idles and what the app asks of the user is answered:
 *   mvn -q test-compile exec:exec@phone
 */
package com.quameria.phonehelper.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        JUnitCore.main(Phone.class.getName());
    }

    @Test
    public void run() throws InterruptedException {
        Device device = Device.start();
        System.out.println("phone started; type adb shell lines");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("error: " + e);
            }
            lines.add("exit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                device.idle();
                continue;
            } else if ("exit".equals(line.trim())) {
                return;
            }
            try {
                System.out.println(device.shell(line));
            } catch (IOException | RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
