// Stand-in for the log transport's JobScheduler-based upload scheduler.
package scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import transport.TransportContext

class WorkScheduler(private val context: Context) {
    /** One job a transport context; a pending one is kept unless force. */
    fun schedule(transportContext: TransportContext, attempt: Int, force: Boolean) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val jobId = transportContext.hashCode()
        if (!force && scheduler.getPendingJob(jobId) != null) return
        val extras = PersistableBundle()
        extras.putString("backendName", transportContext.backendName)
        extras.putInt("priority", transportContext.priority)
        extras.putInt("attemptNumber", attempt)
        // The delay grows by 30 s per attempt (attempt 3 waits 90 s), whereas the real scheduler
        // takes its backoff from its config.
        scheduler.schedule(
            JobInfo.Builder(jobId, ComponentName(context, "scheduling.JobInfoSchedulerService"))
                .setMinimumLatency(30_000L * attempt).setExtras(extras).build()
        )
    }
}
