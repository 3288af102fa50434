package app.download

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.conflate

suspend fun collectProgressState(owner: DownloadViewModel) {
    val flow = owner.source
    val producer = flow.producer as Job
    // Suspends until the producer job completes, so the snapshot below is taken only after it
    // finishes.
    producer.join()
    val context = owner.snapshot()
    val ctx = context.context
    // Only the latest progress value matters, so older ones are dropped while the collector is busy
    val flow2 = ctx.conflate()
    flow2.collect(ProgressCollectorStep(0, owner))
}
