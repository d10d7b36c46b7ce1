/*
 * Robolectric tests of small helpers: colour choice by item type in ColorUtils, which button a
 * PathSwitchPreference row reports, a native call that sizes a file, and a SerialExecutor that
 * must not run queued work at the same time. Each test drives the helper directly with the
 * application context and checks the result.
 */
package com.quameria.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.quameria.phonehelper.ui.colors.ColorUtils;
import com.quameria.phonehelper.ui.preference.PathSwitchPreference;
import com.quameria.phonehelper.utils.JNIUtil;
import com.quameria.phonehelper.utils.SerialExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void colorizeIconsTakesTheTypesColourOrTheDefault() {
        GradientDrawable background = new GradientDrawable();
        // Types 8 and 14 both map to the video_item colour; the background is reset to black on
        // each round so a colour left by the previous round can't pass the check.
        for (int type : new int[]{8, 14}) {
            background.setColor(Color.BLACK);
            ColorUtils.colorizeIcons(context, type, background, Color.WHITE);
            assertEquals(context.getColor(R.color.video_item), background.getColor().getDefaultColor());
        }
        // Type 2 has no colour of its own here, so the passed default, white, is used.
        ColorUtils.colorizeIcons(context, 2, background, Color.WHITE);
        assertEquals(Color.WHITE, background.getColor().getDefaultColor());
    }

    @Test
    public void pathSwitchPreferenceTellsWhichButtonWasPressed() {
        PathSwitchPreference preference = new PathSwitchPreference(context);
        List<Integer> clicked = new ArrayList<>();
        // The listener reads getLastItemClicked inside the callback, so the preference must record
        // the pressed button before it calls the listener.
        preference.setOnPreferenceClickListener(pressed -> clicked.add(preference.getLastItemClicked()));
        // A null convertView makes getView build a fresh row inside a LinearLayout parent, and its
        // edit and delete buttons are then clicked in that order.
        android.view.View row = preference.getView(null, new LinearLayout(context));
        row.findViewById(R.id.edit).performClick();
        row.findViewById(R.id.delete).performClick();
        assertEquals(List.of(PathSwitchPreference.EDIT, PathSwitchPreference.DELETE), clicked);
    }

    @Test
    public void jniMakesAFileOfTheAskedSize() throws Exception {
        JNIUtil jni = new JNIUtil();
        assertFalse(jni.sayHello().isEmpty());
        File file = File.createTempFile("jni", ".bin");
        // createTempFile has already made the file, empty, so creatFile must both report success
        // and leave it exactly 12345 bytes long.
        assertTrue(jni.creatFile(file.getPath(), 12345));
        assertEquals(12345, file.length());
        // The path lies under a regular file, so its parent folder can't exist and creatFile must
        // return false.
        assertFalse(jni.creatFile(new File(file, "not-a-folder/x").getPath(), 1));
    }

    @Test
    public void serialExecutorRunsQueuedThreadsOneAfterAnother() throws Exception {
        // A cached pool alone would run both jobs at once, so any one-after-another order must
        // come from SerialExecutor.
        SerialExecutor executor = new SerialExecutor(Executors.newCachedThreadPool());
        CountDownLatch secondRan = new CountDownLatch(1);
        CountDownLatch firstDone = new CountDownLatch(1);
        boolean[] overlapped = new boolean[1];
        // The first job waits up to 500 ms for the second; if the second ran meanwhile, await
        // would return true and overlapped would be set.
        executor.addrun(new Thread(() -> {
            try {
                overlapped[0] = secondRan.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            firstDone.countDown();
        }));
        executor.addrun(new Thread(secondRan::countDown));
        // The test calls scheduleNext explicitly, after both threads are queued, to begin the run.
        executor.scheduleNext();
        assertTrue(firstDone.await(5, TimeUnit.SECONDS));
        assertFalse(overlapped[0]);
        // Once the first job is done, the second must still run.
        assertTrue(secondRan.await(5, TimeUnit.SECONDS));
    }
}
