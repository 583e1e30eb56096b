/*
 * Tests ActivityForgotPassword in two steps. A user name asks for a code and reveals the
 * new-password layout, then the code and the new password typed twice change the password. The
 * code is read from StandIn.BACKEND. The outcome is checked by logging in directly through
 * ApiClient with the new and old passwords.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.velbevex.mydrive.rest.retrofit.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private ActivityForgotPassword screen;

    @Before
    public void setUp() {
        StandIn.reset();
        // Each test gets a fresh screen after the StandIn reset.
        screen = Robolectric.buildActivity(ActivityForgotPassword.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void askForCode() {
        type(R.id.usernameEditText, "driver");
        screen.findViewById(R.id.sendButton).performClick();
        // The new-password layout shows only once the code request has been answered.
        StandIn.waitFor(() -> screen.findViewById(R.id.newPasswordLayout).getVisibility() == View.VISIBLE);
    }

    private void setNewPassword(String code, String password, String again) {
        type(R.id.codeEditText, code);
        type(R.id.newPasswordEditText, password);
        type(R.id.newPasswordReEditText, again);
        screen.findViewById(R.id.changePasswordButton).performClick();
    }

    private static boolean logsIn(String password) throws Exception {
        // Returns true when the backend accepts the password, that is when the login reply's
        // HasError is false.
        return !ApiClient.getClient().login("driver", password, "mydrive", "UTC", "en", null, "android").execute().body().HasError;
    }

    @Test
    public void aCodeSetsTheNewPassword() throws Exception {
        askForCode();
        assertEquals(View.GONE, screen.findViewById(R.id.informationLayout).getVisibility());
        // The real code is read from the backend, so the change must succeed.
        setNewPassword(StandIn.BACKEND.resetCode("driver"), "newpass1", "newpass1");
        StandIn.dialogShowing("Your password has been changed");
        assertTrue(logsIn("newpass1"));
        // The old password stops working once the change succeeds.
        assertFalse(logsIn("secret1"));
    }

    @Test
    public void wrongShortOrMismatchedInputIsToldAndKeepsThePassword() throws Exception {
        // Sending with an empty user name is refused on the screen with a toast.
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("Enter your user name or e-mail", ShadowToast.getTextOfLatestToast());

        askForCode();
        String code = StandIn.BACKEND.resetCode("driver");
        TextInputLayout codeLayout = screen.findViewById(R.id.codeTextInputLayout);
        // A three-digit code is rejected at once, with no request, which is why the error is
        // checked without waiting.
        setNewPassword("123", "newpass1", "newpass1");
        assertEquals("Invalid verification code", codeLayout.getError().toString());
        setNewPassword(code, "newpass1", "newpass2");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        // The code is still there, so neither the bad code nor the mismatched passwords used it
        // up.
        assertNotNull("nothing was sent", StandIn.BACKEND.resetCode("driver"));

        // The next answer to the change request is a 500 with no body, so the screen must show the
        // generic error toast and stay open.
        StandIn.BACKEND.answerNext("mydrive/user/auth/changepassword", 500, null);
        setNewPassword(code, "newpass1", "newpass1");
        StandIn.waitFor(() -> "An unexpected error occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // Picks a code that surely differs from the real one: "000000", or "000001" when the real
        // code is "000000".
        String wrong = code.equals("000000") ? "000001" : "000000";
        setNewPassword(wrong, "newpass1", "newpass1");
        StandIn.waitFor(() -> codeLayout.getError() != null);
        assertEquals("Invalid verification code", codeLayout.getError().toString());
        // After every failed attempt the old password still logs in, and no success dialog is left
        // showing.
        assertTrue(logsIn("secret1"));
        assertFalse("no success dialog", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
