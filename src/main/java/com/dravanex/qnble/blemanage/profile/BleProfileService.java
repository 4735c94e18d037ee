package com.dravanex.qnble.blemanage.profile;

import androidx.core.app.JobIntentService;

/**
 * Base of the connection services: each start or stop request is an intent enqueued with
 * {@code enqueueWork} and handled in {@code onHandleWork}, which hands it to the service's
 * {@link BleProfileServiceManager}.
 */
public abstract class BleProfileService extends JobIntentService {
}
