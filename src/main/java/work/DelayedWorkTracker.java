package work;

import androidx.annotation.NonNull;
import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Delays WorkSpec starts until their next run time, keeping at most one pending runnable per
 * WorkSpec id so a reschedule replaces the earlier one.
 */
public class DelayedWorkTracker {
	public final static String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

	public final WorkScheduler scheduler;
	public final RunnableScheduler executor;
	public final Map<String, Runnable> pendingRunnables;

	public DelayedWorkTracker(@NonNull WorkScheduler scheduler, @NonNull RunnableScheduler executor) {
		this.scheduler = scheduler;
		this.executor = executor;
		this.pendingRunnables = new HashMap<>();
	}

	/**
	 * Invokes WorkScheduler#startWork() after a specified delay.
	 * <p>
	 * This method call will replace any existing pending request for the given {@link
	 * WorkSpec}.
	 * </p>
	 * @param workSpec The {@link WorkSpec} to be delayed.
	 */
	public void schedule(@NonNull final WorkSpec workSpec) {
		// Cancel any existing (stale) runnable.
		Runnable existingRunnable = pendingRunnables.remove(workSpec.id);
		if (existingRunnable != null) {
			executor.cancel(existingRunnable);
		}

		Runnable scheduleRunnable = new Runnable() {
			@Override
			public void run() {
				Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
				scheduler.startWork(workSpec);
			}
		};

		// The map entry stays after the runnable fires, so a later cancel() still calls
		// executor.cancel on an already-run runnable.
		pendingRunnables.put(workSpec.id, scheduleRunnable);
		long now = System.currentTimeMillis();
		// A next run time already in the past gives a zero or negative delay, e.g. 1000 - 1500 =
		// -500 ms.
		long delay = workSpec.calculateNextRunTime() - now;
		executor.scheduleWithDelay(delay, scheduleRunnable);
	}

	/**
	 * Cancels a scheduled {@link Runnable} associated with a {@link WorkSpec} id.
	 *
	 * @param workSpecId the WorkSpec identifier associated with the {@link Runnable}.
	 */
	@SuppressWarnings("WeakerAccess")
	public void cancel(@NonNull String workSpecId) {
		// An unknown id is a no-op because remove returns null.
		Runnable runnable = pendingRunnables.remove(workSpecId);
		if (runnable != null) {
			executor.cancel(runnable);
		}
	}
}
