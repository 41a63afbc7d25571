package unnamed

/**
 * Továbbküldi a kérést, majd a listában kapott ellenőrzőkkel ellenőrzi a választ.
 */
internal suspend fun pipelineFromList(
    stages: SendContext,
    n: Producer,
    validators: List<*>
): Outcome {
    val fut = stages.sender.send(n)
    // If validation throws, the outcome is not returned.
    validateResponse(validators, fut.response)
    return fut
}

/**
 * A kéréshez a kliens feladatához kötött gyermekfeladatot rendel, lefuttatja a
 * továbblépést, majd lezárja a gyermekfeladatot (hiba esetén a hibával).
 */
internal suspend fun pipelineFromStore(
    n: Producer,
    sourceInit: suspend () -> Unit,
    store: SyncStore
) {
    val srcNode = ChildTask(n.executionTask)
    // The cast fails when the client context holds no TaskJob under this key.
    val parent = store.client.clientContext[JobKeyHolder.key] as TaskJob
    val src = parent.onCompletion(TaskCallback(srcNode, 1))
    srcNode.onCompletion(IndexedAction(6, src))
    // The child task completes in finally even after finishWith records a failure; the error is
    // then rethrown.
    try { n.executionTask = srcNode; sourceInit() } catch (t: Throwable) { srcNode.finishWith(FailureState(t, false)); throw t } finally { srcNode.complete() }
}

/** A kezelőt a küldőből és a kliens kontextusából összeállított küldési környezettel hívja meg. */
internal suspend fun pipelineFromSource(
    source: CallSender,
    n: Producer,
    step: suspend (SendContext, Producer) -> Outcome,
    cache: ApiClient
): Outcome {
    val stages0 = SendContext(source, cache.clientContext)
    return step(stages0, n)
}
