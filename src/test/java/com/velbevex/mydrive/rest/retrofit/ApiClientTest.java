/*
 * Checks how ApiClient.getServerErrorStringResource turns server error codes into string
 * resources: -1006 gets its own message, -1002 the same text as commonError1001, and
 * ERROR_CONFIRMATION_CODE the unexpected error text.
 */
package com.velbevex.mydrive.rest.retrofit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velbevex.mydrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void serverErrorCodesReadAsTheirMessages() {
        // The method returns resource ids, so an application Context is needed to compare the
        // texts.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Old password is not correct",
                context.getString(ApiClient.getServerErrorStringResource(-1006)));
        assertEquals(context.getString(R.string.commonError1001),
                context.getString(ApiClient.getServerErrorStringResource(-1002)));
        assertEquals(context.getString(R.string.unexpectedError),
                context.getString(ApiClient.getServerErrorStringResource(ApiClient.ERROR_CONFIRMATION_CODE)));
    }
}
