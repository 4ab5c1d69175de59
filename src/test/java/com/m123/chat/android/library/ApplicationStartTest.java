package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.http.GetConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void manifestApplicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChatApplication);
        assertEquals("tchatche-123MM-android", ChatApplication.getInstance().getManager().getConfigurationId());
    }

    @Test
    public void requestWithNoServerEndsInFailureCode() {
        // Nothing listens on the base URL's port in this test.
        GetConfiguration request = new GetConfiguration("tchatche-123MM-android");
        request.synchronousSend();
        assertEquals(1, request.getErrorCode());
        assertFalse(request.isCodeOk());
    }
}
