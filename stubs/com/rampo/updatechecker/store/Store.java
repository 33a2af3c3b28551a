// Stand-in for the UpdateChecker library's store choice (the library is not served by any registry).
package com.rampo.updatechecker.store;

public enum Store {
    GOOGLE_PLAY
}
