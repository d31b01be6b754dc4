/*
 * Releases free native heap memory, either on demand or on a timer, with one lock guarding
 * enablement, interval, the backend probe result and the worker thread. configure probes the
 * native backend once per policy change. Only when the backend works and the interval is positive
 * does it start a background HandlerThread, where trimTask reposts itself after each run.
 * trimOnceIfEnabled runs on the caller's thread and applies the same enabled and backend checks.
 * shutdown clears all state and stops the thread, and a later configure can start it again.
 */
package com.ixtefen.android.vodka.diagnostics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import timber.log.Timber;

/**
 * Optional background thread that periodically calls native {@code malloc_trim(0)}.
 * No periodic work when disabled, when the interval is 0 or when no usable backend exists.
 */
public final class AudioHeapTrimmer {
	private static final String TAG = "AudioHeapTrim";

	private static final String THREAD_NAME = "vodka-audio-heap-trim";

	private final Object lock = new Object();
	private HandlerThread thread;
	private Handler handler;
	private volatile boolean enabled = false;
	private int intervalMs;
	/**
	 * Volatile because runTrim reads it without taking the lock.
	 */
	private volatile boolean debugLogEnabled = false;
	/**
	 * True iff the device exposes a real heap-release backend ({@code M_PURGE} mallopt or
	 * legacy {@code malloc_trim}), probed in {@link #configure} when trimming is enabled. Decides
	 * whether the periodic task runs and whether {@link #trimOnceIfEnabled} can fire.
	 */
	private volatile boolean backendUsable = false;

	private final Runnable trimTask = new Runnable() {
		@Override
		public void run() {
			// The values are copied under the lock and the native trim runs outside it, so a slow
			// trim does not block configure or shutdown.
			final int ms;
			final Handler h;
			synchronized (lock) {
				if (!enabled || intervalMs <= 0 || !backendUsable) {
					return;
				}
				ms = intervalMs;
				h = handler;
			}
			runTrim("periodic");
			// Each run schedules the next one a full interval later, so the spacing is measured
			// from the end of the previous trim. A run that configure posted during this trim is
			// replaced, so only one chain goes on.
			synchronized (lock) {
				if (h != null && ms > 0) {
					h.removeCallbacks(this);
					h.postDelayed(this, ms);
				}
			}
		}
	};

	/**
	 * Updates trim policy. When disabled or without a usable backend, stops the worker thread.
	 * When enabled with a positive interval, schedules periodic {@code malloc_trim} on the worker
	 * thread; an interval of 0 keeps the task off and stops the thread, leaving only
	 * {@link #trimOnceIfEnabled}.
	 */
	public void configure(
			boolean enabled,
			int intervalMs,
			boolean debugDiagnosticsEnabled
	) {
		synchronized (lock) {
			// The debug flag is applied even when the rest of the policy is unchanged and the
			// method returns early.
			this.debugLogEnabled = debugDiagnosticsEnabled;
			// An unchanged enabled/interval pair skips the backend probe, so backendUsable keeps
			// its earlier value.
			if (enabled == this.enabled && intervalMs == this.intervalMs) {
				return;
			}
			if (handler != null) {
				// Any pending run is cancelled before the new policy takes effect, so changing the
				// interval never leaves two repost chains running.
				handler.removeCallbacks(trimTask);
			}
			this.enabled = enabled;
			this.intervalMs = intervalMs;
			if (!this.enabled) {
				backendUsable = false;
				Timber.tag(TAG).i("Audio heap trimmer disabled");
				tearDownThreadLocked();
				return;
			}
			// Skip starting the worker thread outright when no usable backend is present.
			int backend = VodkaNativeDiagnostics.heapTrimBackendIfEnabled(this.enabled);
			String backendLabel = VodkaNativeDiagnostics.heapTrimBackendName(backend);
			// A backend code of 0 means there is no usable backend; any other code allows
			// trimming.
			backendUsable = (backend != VodkaNativeDiagnostics.HEAP_TRIM_BACKEND_NONE);
			if (!backendUsable) {
				Timber.tag(TAG).w(
						"Audio heap trim has no usable native backend on this device; the allocator rejects mallopt(M_PURGE) "
								+ "and bionic does not export malloc_trim. Skipping the periodic schedule entirely — AUDIO_HEAP_TRIM "
								+ "cannot help here. Note that per-thread allocator state is not reclaimable by any trim; if "
								+ "native heap scales with thread count, reduce or recycle threads instead."
				);
				tearDownThreadLocked();
				return;
			}
			// For example, configure(true, 60000, false) with a usable backend starts the thread,
			// runs the first trim after 60 s, then runs one 60 s after each previous trim ends.
			if (this.intervalMs > 0) {
				ensureThreadLocked();
				handler.postDelayed(trimTask, this.intervalMs);
				Timber.tag(TAG).i(
						"Audio heap trimmer enabled, intervalMs=%d (periodic + on-leave), backend=%s",
						this.intervalMs, backendLabel);
			} else {
				Timber.tag(TAG).i("Audio heap trimmer enabled, periodic off (on-leave only), backend=%s", backendLabel);
			}
			// A non-positive interval needs no worker thread, because one-shot trims run on the
			// caller's thread.
			if (this.intervalMs <= 0) {
				tearDownThreadLocked();
			}
		}
	}

	/**
	 * One-shot {@code malloc_trim} on the calling thread, without rescheduling periodic trim.
	 * Skips silently when trimming is disabled or the backend can't release memory.
	 */
	public void trimOnceIfEnabled(String reason) {
		synchronized (lock) {
			if (!enabled || !backendUsable) {
				return;
			}
		}
		// The trim runs outside the lock, so it can overlap a periodic trim on the worker thread.
		runTrim(reason);
	}

	/** Stops periodic trimming and quits the worker thread. */
	public void shutdown() {
		synchronized (lock) {
			enabled = false;
			intervalMs = 0;
			backendUsable = false;
			if (handler != null) {
				handler.removeCallbacks(trimTask);
			}
			tearDownThreadLocked();
		}
	}

	private void ensureThreadLocked() {
		if (thread == null) {
			thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	private void tearDownThreadLocked() {
		if (handler != null) {
			handler = null;
		}
		if (thread != null) {
			// quitSafely lets messages that are already due finish and drops delayed ones, such as
			// a pending trimTask.
			thread.quitSafely();
			thread = null;
		}
	}

	private void runTrim(String reason) {
		// Timing and the native result are gathered only when debug diagnostics are on; otherwise
		// the result is ignored.
		if (debugLogEnabled) {
			long t0 = System.nanoTime();
			int released = VodkaNativeDiagnostics.mallocTrim();
			long elapsedUs = (System.nanoTime() - t0) / 1000L;
			Timber.tag(TAG).d("malloc_trim(0) reason=%s result=%d elapsedUs=%d", reason, released, elapsedUs);
		} else {
			VodkaNativeDiagnostics.mallocTrim();
		}
	}
}
