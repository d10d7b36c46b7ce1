/*
 * Stand-in: the phone with adb, as a program. It starts the app under Robolectric (see Device) and
 * runs each adb-shell line read from standard input, printing what it prints, until "exit":
 *   mvn -q test-compile exec:exec@phone
 */
package com.quameria.phonehelper.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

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
    public void run() throws IOException {
        Device device = Device.start();
        System.out.println("phone started; type adb shell lines");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !"exit".equals(line.trim())) {
            try {
                System.out.println(device.shell(line));
            } catch (IOException | RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
