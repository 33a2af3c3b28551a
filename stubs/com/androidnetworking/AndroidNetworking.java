// Stand-in for the Fast Android Networking library, which no registry serves. The app only
// initializes it (its requests go through Volley), so there is nothing for it to set up.
package com.androidnetworking;

import android.content.Context;

public class AndroidNetworking {

    public static void initialize(Context context) {
    }
}
