package unnamed

/**
 * Sends the request on, then checks the response with the validators in the list.
 */
internal suspend fun sendAndValidate(
    context: SendContext,
    request: Producer,
    validators: List<*>
): Outcome {
    val outcome = context.sender.send(request)
    // If validation throws, the outcome is not returned.
    validateResponse(validators, outcome.response)
    return outcome
}

/**
 * Gives the request a child task bound to the client's task, runs the next step, then
 * completes the child task (with the error, on failure).
 */
internal suspend fun proceedInChildTask(
    request: Producer,
    proceed: suspend () -> Unit,
    store: SyncStore
) {
    val child = ChildTask(request.executionTask)
    // The cast fails when the client context holds no TaskJob under this key.
    val parent = store.client.clientContext[JobKeyHolder.key] as TaskJob
    val handle = parent.onCompletion(TaskCallback(child, 1))
    child.onCompletion(IndexedAction(6, handle))
    // The child task completes in finally even after finishWith records a failure; the error is
    // then rethrown.
    try { request.executionTask = child; proceed() } catch (t: Throwable) { child.finishWith(FailureState(t, false)); throw t } finally { child.complete() }
}

/** Calls the step with a send context built from the sender and the client's context. */
internal suspend fun callWithSendContext(
    sender: CallSender,
    request: Producer,
    step: suspend (SendContext, Producer) -> Outcome,
    client: ApiClient
): Outcome {
    return step(SendContext(sender, client.clientContext), request)
}
