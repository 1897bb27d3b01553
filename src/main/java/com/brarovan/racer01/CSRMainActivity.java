/*
 * Counts calls in private preferences: k climbs to a decoded target, then each later call raises g
 * toward its own target and shows a decoded message.
 */
package com.brarovan.racer01;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class CSRMainActivity {
    public static void getInt(Context context, String input) {
        SharedPreferences prefs = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Skip a three-character prefix; the rest is Base64 of ';'-separated fields
        byte[] decoded = Base64.decode(input.substring(3), Base64.DEFAULT);
        String[] parts = (new String(decoded)).split(";");
        // Fields 1 and 2 are the k and g targets; a non-numeric field throws
        // NumberFormatException.
        int targetK = Integer.valueOf(parts[1]);
        int targetG = Integer.valueOf(parts[2]);
        int k = prefs.getInt("k", 0), g = prefs.getInt("g", 0);
        if (k < targetK) {
            editor.putInt("k", k + 1);
            editor.apply();
        }
        // apply updates the in-memory values at once, so with targetK 1 and k 0 this same call
        // reads 1 and shows the toast.
        k = prefs.getInt("k", 0);
        if (k == targetK) {
            if (g < targetG) {
                editor.putInt("g", g + 1);
                editor.apply();
                Toast.makeText(context, parts[3], Toast.LENGTH_LONG).show();
            }
        }
    }
}
