// Stand-in for Google Play services' AdvertisingIdClient (shortened name): no Play services here,
// so the advertising id is a random UUID made once and kept in this app's preferences.
package com.google.android.gms.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.i;
import com.google.android.gms.common.j;

import java.io.IOException;
import java.util.UUID;

public class a {

    /** getAdvertisingIdInfo */
    public static a_2 a(Context context) throws IOException, i, j {
        SharedPreferences pref = context.getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE);
        String id = pref.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).commit();
        }
        return new a_2(id);
    }

    /** AdvertisingIdClient.Info */
    public static class a_2 {
        private final String id;

        a_2(String id) {
            this.id = id;
        }

        /** getId */
        public String a() {
            return id;
        }
    }
}
