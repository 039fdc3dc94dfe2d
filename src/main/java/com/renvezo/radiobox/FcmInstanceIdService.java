/*
 * Starts a token-refresh job through JobService whenever Firebase reports that the instance ID
 * token has been refreshed.
 */
package com.renvezo.radiobox;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstanceIdService extends FirebaseInstanceIdService
{
    @Override
    public final void onTokenRefresh()
    {
        JobService.start(this, Jobs.tokenRefresh());
    }
}
