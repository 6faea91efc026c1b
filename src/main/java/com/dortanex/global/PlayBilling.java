package com.dortanex.global;

import android.app.Activity;

/** Play Billing is not available in this build; every call is a no-op. */
final class PlayBilling {

    interface Listener {
        void emit(String eventJson);
    }

    PlayBilling(Activity activity, Listener listener) {}

    /**
     * Always false, so callers can skip billing entirely. The other methods do nothing and never
     * call the listener.
     */
    static boolean available() {
        return false;
    }

    void buy(String productId, String attemptId) {}

    void consume(String payloadJson) {}

    void end() {}

    void queryProducts(String idsJson) {}

    void resendPending() {}
}
