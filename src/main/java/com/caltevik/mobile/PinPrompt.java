/*
 * Shows the PIN and account-password dialogs used to unlock or reset a PIN. askPin hands the typed
 * PIN to a caller-supplied Check, counts failures per owner string and locks that owner out for 30
 * seconds after five misses in a row; the counts live in two static maps that last for the whole
 * process. askNewPin takes a new PIN and then asks for it again in a second dialog before passing
 * it to Done. askAccountPassword backs askPin's "forgot" button and runs its callback only when
 * the typed text matches the password from Api. Every dialog builds its input with field and wires
 * the keyboard through acceptOnEnter, so pressing Enter submits through the positive button.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

final class PinPrompt {
    interface Check { boolean test(String pin); }
    interface Done { void run(String pin); }

    private PinPrompt() {}

    /**
     * Consecutive wrong PINs per owner, always kept below 5; the entry is removed on a correct PIN
     * or when a lockout starts.
     */
    private static final HashMap<String, Integer> failures = new HashMap<>();
    /**
     * Lockout end time per owner in epoch milliseconds. An expired entry stays in the map until
     * the next correct PIN, and secondsLocked treats it as 0.
     */
    private static final HashMap<String, Long> lockedUntil = new HashMap<>();
    /**
     * Converts dp to pixels and rounds, e.g. 22 dp at density 2.0 gives 44 px.
     */
    private static int dp(Activity a, int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }
    /**
     * With pin true the field is numeric, masked and capped at 6 characters; with pin false it is
     * a single-line text password.
     */
    private static EditText field(Activity a, String hint, boolean pin) {
        EditText f = new EditText(a);
        f.setInputType(pin ? InputType.TYPE_CLASS_NUMBER : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        f.setSingleLine(true);
        f.setHint(hint);
        f.setTextSize(20f);
        if (pin) f.setTransformationMethod(PasswordTransformationMethod.getInstance());
        f.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Only the 6-character cap is set here; the 4-digit minimum comes from PinLogic.valid in
        // askNewPin and from the minLength passed to acceptOnEnter.
        if (pin) f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        f.setTextColor(0xFFFFFFFF);
        f.setHintTextColor(0xFF9DA7B8);
        f.setPadding(dp(a, 22), dp(a, 12), dp(a, 22), dp(a, 12));
        return f;
    }

    /**
     * Makes the keyboard's action key, or a hardware Enter once the text has at least minLength
     * characters, hide the keyboard and click the dialog's positive button.
     */
    private static void acceptOnEnter(EditText input, AlertDialog dialog, int minLength) {
        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_NEXT;
            boolean key = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            // A hardware Enter sends both a down and an up event, so the up event is consumed with
            // no action and one press submits only once.
            if (key && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // IME actions submit at any length; a short hardware Enter returns false so the field
            // handles it normally.
            if (!enter && !(key && input.getText().length() >= minLength)) return false;
            try {
                InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (Throwable ignored) {}
            // The positive button only exists once the dialog has been created, and the null check
            // guards that case.
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) ok.performClick();
            return true;
        });
    }

    private static void toast(Activity a, String text) {
        Toast.makeText(a, text, Toast.LENGTH_LONG).show();
    }

    private static long secondsLocked(String owner) {
        Long until = lockedUntil.get(owner);
        if (until == null) return 0L;
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and a past time
        // gives a negative value that is clamped to 0.
        return Math.max(0L, (until - System.currentTimeMillis() + 999L) / 1000L);
    }

    static void askPin(final Activity a, final String owner,
                       String title, String message, final Check check,
                       final Done done, final Runnable forgot) {
        if (a == null || a.isFinishing()) return;
        try {
            final EditText input = field(a, "PIN de 4 a 6 dígitos", true);
            AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(title).setMessage(message).setView(input)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", (d, w) -> {
                    long seconds = secondsLocked(owner);
                    // Attempts made while locked return before check.test runs, so they are
                    // neither verified nor counted.
                    if (seconds > 0) {
                        toast(a, "Demasiados intentos. Espera " + seconds + " s.");
                        return;
                    }
                    String pin = input.getText().toString();
                    if (check.test(pin)) {
                        failures.remove(owner);
                        lockedUntil.remove(owner);
                        done.run(pin);
                        return;
                    }
                    // Example: with 4 failures stored, this miss makes count 5, which clears the
                    // counter and sets a 30000 ms lock; with 2 stored, it stores 3 and asks again.
                    int count = failures.containsKey(owner) ? failures.get(owner) : 0;
                    if (++count >= 5) {
                        failures.remove(owner);
                        lockedUntil.put(owner, System.currentTimeMillis() + 30000L);
                        toast(a, "PIN incorrecto. Demasiados intentos: espera 30 s.");
                        return;
                    }
                    failures.put(owner, count);
                    toast(a, "PIN incorrecto");
                    // Recursion opens a fresh dialog with the same arguments, which keeps the
                    // forgot button and the same owner counter.
                    askPin(a, owner, title, message, check, done, forgot);
                });
            // The reset button appears only when forgot is given; forgot runs only after the
            // account password passes in askAccountPassword.
            if (forgot != null) b.setNeutralButton("¿Olvidaste el PIN?", (d, w) -> askAccountPassword(a, forgot));
            AlertDialog dialog = b.create();
            acceptOnEnter(input, dialog, 4);
            dialog.show();
        } catch (Throwable ignored) {}
    }

    /**
     * An invalid first entry reopens this dialog. A mismatch in the confirm dialog only shows a
     * toast and ends the flow, and done never runs in that case.
     */
    static void askNewPin(final Activity a, String title, String message, final Done done) {
        if (a == null || a.isFinishing()) return;
        try {
            final EditText first = field(a, "PIN de 4 a 6 dígitos", true);
            AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title).setMessage(message).setView(first)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", (d, w) -> {
                    final String pin = first.getText().toString();
                    if (!PinLogic.valid(pin)) {
                        toast(a, "Usa un PIN de 4 a 6 dígitos");
                        askNewPin(a, title, message, done);
                        return;
                    }
                    final EditText repeat = field(a, "Repite el PIN", true);
                    // Checked again because the first dialog's click can arrive after the activity
                    // has started finishing.
                    if (a.isFinishing()) return;
                    try {
                        AlertDialog confirm = new AlertDialog.Builder(a).setTitle("Confirma el PIN")
                            .setView(repeat)
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Guardar", (d2, w2) -> {
                                if (!pin.equals(repeat.getText().toString())) {
                                    toast(a, "Los PIN no coinciden");
                                    return;
                                }
                                done.run(pin);
                            }).create();
                        acceptOnEnter(repeat, confirm, 4);
                        confirm.show();
                    } catch (Throwable ignored) {}
                }).create();
            acceptOnEnter(first, dialog, 4);
            dialog.show();
        } catch (Throwable ignored) {}
    }

    /**
     * An empty stored password rejects every input, including an empty one. The bytes are compared
     * with MessageDigest.isEqual after UTF-8 encoding.
     */
    static void askAccountPassword(final Activity a, final Runnable done) {
        if (a == null || a.isFinishing()) return;
        try {
            final EditText input = field(a, "Contraseña de tu cuenta", false);
            AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Restablecer el PIN")
                .setMessage("Escribe la contraseña de tu cuenta para quitar el PIN y poder crear uno nuevo.")
                .setView(input)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", (d, w) -> {
                    String stored = new Api(a).password();
                    String typed = input.getText().toString();
                    if (stored.isEmpty() || !MessageDigest.isEqual(
                        stored.getBytes(StandardCharsets.UTF_8), typed.getBytes(StandardCharsets.UTF_8))) {
                        toast(a, "Contraseña incorrecta");
                        return;
                    }
                    done.run();
                }).create();
            // A minimum of 1 keeps a hardware Enter on an empty field from submitting, but IME
            // actions still submit it.
            acceptOnEnter(input, dialog, 1);
            dialog.show();
        } catch (Throwable ignored) {}
    }
}
