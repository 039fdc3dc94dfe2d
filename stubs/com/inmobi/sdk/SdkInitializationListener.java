/* Stand-in for the InMobi SDK (com.inmobi, 9.x API; not served): initialisation callback; the error is null on success. */
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
