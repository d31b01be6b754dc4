/*
 * Turns a raw speaking flag into a debounced stream: a start is sent at once, while a stop is sent
 * only if silence lasts for the hangover delay. Three atomics are shared by caller threads and the
 * scheduler thread: the last state sent, the single published pending stop, and a generation
 * counter. Each start, reset or flush bumps the generation, so a scheduled stop holding an older
 * generation does nothing when it fires. The owner supplies Sender and Scheduler, which decide the
 * delivery thread and the timing.
 */
package com.ixtefen.android.vodka.engine;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 说话状态优化器（防抖 + 挂起延迟）
 * 
 * 防抖逻辑：
 * - 说话开始：立即发送，取消任何待处理的停止
 * - 静默：不立即发送，设置延迟停止，cancelPendingStop() 重置取消Task并清空
 * - 待处理的延迟过后仍旧在静默：发送静默
 */
final class SpeakingStatusOptimizer {
    
    interface Sender {
        void send(boolean speaking);
    }

    interface Scheduler {
        ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit);
    }

    private final Sender sender;
    private final Scheduler scheduler;
    /**
     * Read when a stop is scheduled, so a change affects only stops scheduled afterwards.
     */
    private volatile long hangoverDelayMs = 500L;
    
    // 当前实际发送的状态
    private final AtomicBoolean lastSentState = new AtomicBoolean(false);
    // 待处理的停止任务
    private final AtomicReference<PendingStop> pendingStop = new AtomicReference<>();
    // 代数计数，用于让过期的延迟停止任务失效
    private final AtomicLong timeoutGeneration = new AtomicLong();

    private static final class PendingStop {
        final long generation;
        volatile ScheduledFuture<?> future;

        PendingStop(long generation) {
            this.generation = generation;
        }
    }

    SpeakingStatusOptimizer(Sender sender, Scheduler scheduler) {
        this.sender = sender;
        this.scheduler = scheduler;
    }

    void setHangoverDelayMs(long hangoverDelayMs) {
        this.hangoverDelayMs = hangoverDelayMs;
    }

    /**
     * 核心入口方法
     */
    void updateStatus(boolean rawSpeaking) {
        if (rawSpeaking) {
            handleSpeaking();
            return;
        }
        handleNotSpeaking();
    }

    /**
     * 立即发送停止，抛弃当前pending，复位
     */
    void flushStop() {
        cancelPendingStop();
        timeoutGeneration.incrementAndGet();
        // getAndSet sends the stop only once, even if a delayed stop races with this call.
        if (lastSentState.getAndSet(false)) {
            sender.send(false);
        }
    }

    void reset() {
        cancelPendingStop();
        timeoutGeneration.incrementAndGet();
        // Unlike flushStop, this sends no stop.
        lastSentState.set(false);
    }

    boolean isSpeaking() {
        return lastSentState.get();
    }

    private void handleSpeaking() {
        cancelPendingStop();
        timeoutGeneration.incrementAndGet();

        // 只有状态改变时才发送（从false -> true）
        if (lastSentState.compareAndSet(false, true)) {
            sender.send(true);
        }
    }

    private void handleNotSpeaking() {
        // Silence while already silent, or while a stop is pending, changes nothing, so the
        // hangover runs from the first silent update and not the last.
        if (!lastSentState.get()) {
            return;
        }
        if (pendingStop.get() != null) {
            return;
        }

        long generation = timeoutGeneration.incrementAndGet();
        PendingStop token = new PendingStop(generation);
        // Published before the stop is scheduled, so a stop that runs at once still finds it.
        // Another thread published a pending stop first, so this one is withdrawn.
        if (!pendingStop.compareAndSet(null, token)) {
            return;
        }
        // 延迟发送停止
        ScheduledFuture<?> future = scheduler.schedule(
                () -> sendPendingStop(token),
                hangoverDelayMs,
                TimeUnit.MILLISECONDS
        );
        token.future = future;
        // A start or reset bumped the generation between publishing and scheduling, so this token
        // is withdrawn.
        if (timeoutGeneration.get() != generation && pendingStop.compareAndSet(token, null)) {
            future.cancel(false);
        }
    }

    /**
     * 延迟时间到，发送停止
     */
    private void sendPendingStop(PendingStop token) {
        // An older generation means a start, reset or flush came after this token was created.
        if (timeoutGeneration.get() != token.generation) {
            return;
        }
        if (!pendingStop.compareAndSet(token, null)) {
            return;
        }
        if (lastSentState.getAndSet(false)) {
            sender.send(false);
        }
    }

    /**
     * 取消待处理的停止任务
     * 当说话开始时调用，重置防抖窗口
     */
    private void cancelPendingStop() {
        PendingStop previous = pendingStop.getAndSet(null);
        // future can still be null if the token was published but not yet scheduled. The
        // generation recheck after scheduling withdraws that token once its future exists.
        if (previous != null && previous.future != null) {
            previous.future.cancel(false);
        }
    }
}
