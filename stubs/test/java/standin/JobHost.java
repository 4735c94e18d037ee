package standin;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

/**
 * Stand-in for the Android job host. Robolectric's JobScheduler drops the work that
 * {@link JobIntentService#enqueueWork} hands it; this shadow runs each enqueued work item instead:
 * on the main looper it creates the job's service and calls its {@code onHandleWork(intent)}.
 * Tests use it with {@code @Config(shadows = JobHost.class)} and idle the main looper.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        String serviceClass = job.getService().getClassName();
        Intent intent = work.getIntent();
        // On Android, onHandleWork runs on a background thread of the running service; here each
        // item gets a fresh service and runs on the main looper when that is idled.
        new Handler(Looper.getMainLooper()).post(() -> run(serviceClass, intent));
        return super.enqueue(job, work);
    }

    @SuppressWarnings("unchecked")
    private static void run(String serviceClass, Intent intent) {
        try {
            Class<? extends JobIntentService> cls = (Class<? extends JobIntentService>) Class.forName(serviceClass);
            JobIntentService service = Robolectric.buildService(cls).create().get();
            Method onHandleWork = cls.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
