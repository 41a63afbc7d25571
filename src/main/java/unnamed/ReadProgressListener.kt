/*
 * Turns byte counts into a percentage and posts it, with a size label, to the activity's import
 * progress.
 */
package unnamed

import com.priravia.MainActivity

/**
 * Reports file reading to the page as the first import stage. Reading fills 0..35 %, below the
 * 38 % of the next stage.
 */
class ReadProgressListener(
    private val activity: MainActivity,
    private val name: String,
) : ProgressReporter {
    override fun report(done: Long, total: Long) {
        // Example: 50 of 200 bytes gives 50*35/200 = 8, because integer division truncates 8.75; a
        // total of 0 is treated as 1 so the division never fails.
        val progress = (done * 35L / maxOf(total, 1L)).toInt()
        activity.postImportProgress(
            name,
            progress,
            "读取文件",
            MainActivity.formatSize(done) + " / " + MainActivity.formatSize(total),
        )
    }
}
