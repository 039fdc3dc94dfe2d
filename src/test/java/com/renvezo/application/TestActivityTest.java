/*
 * Starts TestActivity with a "method" extra and checks what creating it does. "startActivity"
 * leaves a task running until the activity is destroyed, and destroying it cancels the task.
 * "crashMethod" makes create throw IllegalStateException.
 */
package com.renvezo.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private static Intent withMethod(String method) {
        return new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra("method", method);
    }

    @Test
    public void startActivityLoopsUntilDestroyed() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, withMethod("startActivity")).create();
        TestActivity activity = controller.get();
        // Gives the task 200 ms of real time, so a loop that ended early would already show as
        // done.
        Thread.sleep(200);
        assertFalse("the loop runs until the activity goes", activity.task.isDone());
        controller.destroy();
        assertTrue(activity.task.isCancelled());
    }

    @Test
    public void crashMethodThrowsOnCreate() {
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildActivity(TestActivity.class, withMethod("crashMethod")).create());
    }
}
