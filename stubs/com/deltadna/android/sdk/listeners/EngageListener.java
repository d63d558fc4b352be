/*
 * Replacement for the DeltaDNA SDK's engagement listener.
 */
package com.deltadna.android.sdk.listeners;

import com.deltadna.android.sdk.Engagement;

public interface EngageListener<E extends Engagement> {
    void onCompleted(E engagement);

    void onError(Throwable throwable);
}
