package com.daltaren.minecoloniesai.voice;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Priority scheduler that serializes TTS dispatch.
 *
 * <p>The scheduler is generic: it owns a queue of {@link SpeechRequest}s and invokes an
 * arbitrary {@code Supplier<CompletableFuture<Boolean>>} operation when its turn arrives.
 *
 * <p>Dispatch order is strictly by priority (ordinal ascending) then FIFO within the same
 * priority. Only one request is in flight at a time.
 *
 * <p>New requests carrying a {@link SpeechRequest#sessionId()} supersede older queued requests
 * from the same citizen and session; requests without a session id (other than player-directed
 * speech) supersede older session-less requests from the same citizen. The older future
 * completes with {@code false}. Player-directed speech without a session id is never superseded.
 *
 * <p>Requests that wait longer than their priority's ceiling in
 * {@link #STALENESS_CEILINGS_NANOS} are discarded as stale, measured with the injected
 * nano time source.
 */
public final class SpeechScheduler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Maximum time a request may wait in the queue before it is discarded as stale. */
    private static final Map<SpeechPriority, Long> STALENESS_CEILINGS_NANOS = createStalenessCeilings();

    /**
     * Lower priorities get shorter ceilings: BACKGROUND speech older than 3s is dropped, while
     * ACTIVE_CONVERSATION may wait 10s. PLAYER_DIRECTED has no entry, so it never goes stale.
     */
    private static Map<SpeechPriority, Long> createStalenessCeilings() {
        EnumMap<SpeechPriority, Long> ceilings = new EnumMap<>(SpeechPriority.class);
        ceilings.put(SpeechPriority.ACTIVE_CONVERSATION, TimeUnit.SECONDS.toNanos(10));
        ceilings.put(SpeechPriority.REACTIVE, TimeUnit.SECONDS.toNanos(8));
        ceilings.put(SpeechPriority.AUTONOMOUS, TimeUnit.SECONDS.toNanos(5));
        ceilings.put(SpeechPriority.BACKGROUND, TimeUnit.SECONDS.toNanos(3));
        return Collections.unmodifiableMap(ceilings);
    }

    /**
     * Supersession identity: requests with the same key replace each other in the queue.
     * {@code sessionId} is {@code null} for non-player-directed speech without a session;
     * in that case every citizen has at most one such queued request at a time.
     */
    private record SupersessionKey(CitizenIdentity citizen, String sessionId) {}

    /**
     * seq is the FIFO tie-breaker within a priority. It is unique per item, so record equality
     * never confuses two queued items.
     */
    private record QueuedItem(
            SpeechRequest request,
            Supplier<CompletableFuture<Boolean>> operation,
            CompletableFuture<Boolean> future,
            long seq) {}

    /**
     * A concurrent queue lets pendingCount and the isEmpty re-check read it without taking
     * queueLock.
     */
    private final ConcurrentLinkedQueue<QueuedItem> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean dispatching = new AtomicBoolean(false);
    private final AtomicLong sequenceGenerator = new AtomicLong();
    private final LongSupplier nanoTimeSource;
    /** Guards queue mutation so selectNextEligible + enqueue cannot interleave confusingly. */
    private final Object queueLock = new Object();
    private volatile boolean closed;

    public SpeechScheduler() {
        this(System::nanoTime);
    }

    /** Package-private constructor for deterministic staleness tests. */
    SpeechScheduler(LongSupplier nanoTimeSource) {
        this.nanoTimeSource = nanoTimeSource;
    }

    /**
     * Enqueues a speech request using its priority. Returns a future that completes with
     * {@code true} if the operation's TTS reported success, {@code false} otherwise
     * (queue closed, operation threw, operation reported failure, the request was
     * superseded, or the request went stale).
     */
    public CompletableFuture<Boolean> enqueue(
            CitizenIdentity citizen,
            SpeechData speechData,
            SpeechPriority priority,
            String sessionId,
            Supplier<CompletableFuture<Boolean>> operation) {
        return enqueue(new SpeechRequest(citizen, speechData, priority, sessionId), operation);
    }

    /**
     * Enqueues a fully-built {@link SpeechRequest}. If the request's {@code sessionId} matches
     * a queued request from the same citizen, the older request is superseded: its future
     * completes with {@code false} and this newer request takes its place in the queue.
     */
    public CompletableFuture<Boolean> enqueue(
            SpeechRequest request,
            Supplier<CompletableFuture<Boolean>> operation) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        if (request == null || operation == null) {
            future.complete(false);
            return future;
        }
        synchronized (queueLock) {
            if (closed) {
                future.complete(false);
                return future;
            }
            // The sequence number is taken under the lock, so seq order matches queue insertion
            // order.
            QueuedItem newItem = new QueuedItem(request, operation, future, sequenceGenerator.getAndIncrement());
            // Superseding runs before the add, so the new item can never supersede itself.
            supersedeOlderQueuedRequests(newItem);
            queue.add(newItem);
        }
        // Dispatch happens outside the lock, so the operation supplier never runs while queueLock
        // is held.
        tryDispatchNext();
        return future;
    }

    /** Returns the current queued (not yet started) request count. Useful for diagnostics/tests. */
    public int pendingCount() {
        return queue.size();
    }

    /** Returns {@code true} while a dispatch operation is in flight. */
    public boolean isDispatching() {
        return dispatching.get();
    }

    /**
     * Closes the scheduler. Pending futures complete with {@code false}; subsequent enqueues
     * are rejected immediately.
     */
    public void close() {
        // Only queued items are failed here. A request already in flight still completes through
        // its own operation.
        synchronized (queueLock) {
            closed = true;
            QueuedItem item;
            while ((item = queue.poll()) != null) {
                item.future().complete(false);
            }
        }
    }

    private void tryDispatchNext() {
        while (true) {
            // Only the thread that wins this flag dispatches. A losing caller returns because the
            // winner, or the completion callback, will pick up its item.
            if (!dispatching.compareAndSet(false, true)) {
                return;
            }
            QueuedItem next = selectNextEligible();
            if (next != null) {
                // The flag stays set while the item runs. It is cleared only in runItem's
                // completion callback.
                runItem(next);
                return;
            }
            dispatching.set(false);
            // Re-check after clearing the flag: a concurrent enqueue that raced the
            // empty/stale check above may have slipped it in without dispatching. Without
            // this, that request would be stranded in the queue until the next enqueue call.
            if (queue.isEmpty()) {
                return;
            }
            // else: loop back and try to grab the flag ourselves
        }
    }

    /**
     * Selects the highest-priority non-stale queued item. Returns {@code null} if
     * the queue is empty or contains only stale items (which are discarded).
     */
    private QueuedItem selectNextEligible() {
        synchronized (queueLock) {
            // Time is sampled once, so every candidate in this scan is judged against the same
            // instant.
            long now = nanoTimeSource.getAsLong();
            QueuedItem best = null;
            Iterator<QueuedItem> iterator = queue.iterator();
            while (iterator.hasNext()) {
                QueuedItem candidate = iterator.next();
                if (isStale(candidate, now)) {
                    iterator.remove();
                    LOGGER.debug(
                            "SpeechScheduler: discarding stale {} request for citizen {} (age={}ms)",
                            candidate.request().priority(),
                            candidate.request().citizen().serialized(),
                            TimeUnit.NANOSECONDS.toMillis(now - candidate.request().createdAtNanos()));
                    // Stale items are settled here because they will never reach runItem.
                    candidate.future().complete(false);
                    continue;
                }
                if (best == null || isHigherPriority(candidate, best)) {
                    best = candidate;
                }
            }
            if (best != null) {
                // Removal is by record equality. That matches only this item, because each item
                // has its own future and seq.
                queue.remove(best);
            }
            return best;
        }
    }

    /**
     * Completes (as {@code false}) any already-queued requests the new request should replace.
     * Must be called while holding {@link #queueLock}.
     */
    private void supersedeOlderQueuedRequests(QueuedItem newItem) {
        // An empty key means the new request never replaces anything.
        Optional<SupersessionKey> newKey = supersessionKeyFor(newItem.request());
        if (newKey.isEmpty()) {
            return;
        }
        Iterator<QueuedItem> iterator = queue.iterator();
        while (iterator.hasNext()) {
            QueuedItem candidate = iterator.next();
            // Key equality treats two null session ids as equal. So session-less requests from one
            // citizen replace each other.
            if (newKey.equals(supersessionKeyFor(candidate.request()))) {
                iterator.remove();
                LOGGER.debug(
                        "SpeechScheduler: superseding queued {} request for citizen {} with a newer request",
                        candidate.request().priority(),
                        candidate.request().citizen().serialized());
                candidate.future().complete(false);
            }
        }
    }

    /**
     * Computes the supersession identity of a request. Returns empty when the request must
     * never be superseded (player-directed speech without a session id).
     */
    private static Optional<SupersessionKey> supersessionKeyFor(SpeechRequest request) {
        if (request.sessionId() != null) {
            return Optional.of(new SupersessionKey(request.citizen(), request.sessionId()));
        }
        if (request.priority() == SpeechPriority.PLAYER_DIRECTED) {
            return Optional.empty();
        }
        return Optional.of(new SupersessionKey(request.citizen(), null));
    }

    /**
     * Returns {@code true} when {@code a} should dispatch ahead of {@code b}:
     * lower priority ordinal wins; ties break by FIFO sequence number.
     */
    private static boolean isHigherPriority(QueuedItem a, QueuedItem b) {
        int priorityCompare = a.request().priority().compareTo(b.request().priority());
        if (priorityCompare != 0) {
            return priorityCompare < 0;
        }
        return a.seq() < b.seq();
    }

    private static boolean isStale(QueuedItem item, long now) {
        Long ceilingNanos = STALENESS_CEILINGS_NANOS.get(item.request().priority());
        // A priority with no ceiling never goes stale.
        if (ceilingNanos == null) {
            return false;
        }
        // Comparing the elapsed difference, not absolute times, stays correct across nanoTime
        // wraparound. Example: a BACKGROUND request created 3.5s ago exceeds its 3s ceiling.
        return (now - item.request().createdAtNanos()) > ceilingNanos;
    }

    private void runItem(QueuedItem item) {
        CompletableFuture<Boolean> operationFuture;
        try {
            operationFuture = item.operation().get();
            // A null future from the operation counts as failure rather than throwing later.
            if (operationFuture == null) {
                operationFuture = CompletableFuture.completedFuture(false);
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("SpeechScheduler: request setup threw for citizen {}",
                    item.request().citizen().serialized(), exception);
            operationFuture = CompletableFuture.completedFuture(false);
        }
        // If the future is already complete, this callback runs immediately on the current thread.
        operationFuture.whenComplete((result, error) -> {
            if (error != null) {
                LOGGER.warn("SpeechScheduler: TTS operation failed for citizen {}",
                        item.request().citizen().serialized(), error);
                item.future().complete(false);
            } else {
                // A null result counts as failure.
                item.future().complete(Boolean.TRUE.equals(result));
            }
            // The flag must be cleared before tryDispatchNext, or its compareAndSet would fail and
            // the queue would stall.
            dispatching.set(false);
            tryDispatchNext();
        });
    }
}
