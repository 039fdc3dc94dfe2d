/* Stand-in for the InMobi SDK (com.inmobi, 9.x API; not served): why a load failed. */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode { NO_FILL, NETWORK_UNREACHABLE, INTERNAL_ERROR }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return statusCode.name();
    }
}
