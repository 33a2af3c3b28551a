// Stand-in for the UpdateChecker library, which no registry serves. The real one asks the app
// store for a newer version and offers it; the store can't be reached here, so no update is ever
// found and nothing is shown.
package com.rampo.updatechecker;

import android.app.Activity;

import com.rampo.updatechecker.store.Store;

public class UpdateChecker {

    public UpdateChecker(Activity activity) {
    }

    public static void setStore(Store store) {
    }

    public static void start() {
    }
}
