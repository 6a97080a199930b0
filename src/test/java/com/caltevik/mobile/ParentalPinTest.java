/*
 * Walks the profile's parental PIN dialogs end to end: setting a PIN with confirmation, rejecting
 * wrong entries until a lockout, and clearing the PIN with the account password. A ViewingState
 * read beside the UI checks what was stored, and answer() fills the newest alert's field, found by
 * hint, and confirms it.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentalPinTest {

    /** Escribe en el campo del último diálogo y pulsa su botón principal. */
    private static void answer(String hint, String value) throws Exception {
        // Always targets the newest alert, so each call answers whichever prompt the previous step
        // opened.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View root = d.getWindow().getDecorView();
        ((EditText) Host.find(root, hint, true)).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(200);
    }

    @Test
    public void pinIsSetCheckedLockedAndResetWithTheAccountPassword() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        // Separate ViewingState on the same activity, used only to read the PIN state that the
        // dialogs saved.
        ViewingState state = new ViewingState(a, "");
        Host.tap(a, "Perfil");
        Host.tap(a, "🔒  PIN parental");
        answer("PIN de 4 a 6 dígitos", "1234");
        answer("Repite el PIN", "1234");
        assertTrue(state.hasPin() && state.verifyPin("1234"));

        Host.tap(a, "🔒  PIN parental");
        // The first four wrong entries only show the plain error; the fifth, at the next answer,
        // triggers the lock.
        for (int i = 1; i <= 4; i++) {
            answer("PIN de 4 a 6 dígitos", "0000");
            assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());
        }
        answer("PIN de 4 a 6 dígitos", "0000");
        assertEquals("PIN incorrecto. Demasiados intentos: espera 30 s.", ShadowToast.getTextOfLatestToast());
        Host.tap(a, "🔒  PIN parental");
        // While locked, even the correct PIN is refused with the wait message.
        answer("PIN de 4 a 6 dígitos", "1234");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Demasiados intentos. Espera"));

        Host.tap(a, "🔒  PIN parental");
        // The neutral button of the PIN dialog starts the reset by account password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle(200);
        // A wrong password must leave the PIN in place.
        answer("Contraseña de tu cuenta", "otra");
        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        assertTrue(state.hasPin());
        Host.tap(a, "🔒  PIN parental");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle(200);
        answer("Contraseña de tu cuenta", "clave1");
        assertFalse(state.hasPin());
    }
}
