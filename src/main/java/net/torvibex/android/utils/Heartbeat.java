package net.torvibex.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Heartbeat
 *
 * Runs a task on the main thread right away and then every minute, until stopped.
 *
 */

public class Heartbeat
{

    private static final long INTERVAL = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable runnable;

    private final Runnable beat = new Runnable()
    {
        @Override
        public void run()
        {
            if(runnable != null)
            {
                runnable.run();
            }

            handler.postDelayed(this, INTERVAL);
        }
    };

    /**
     * Sets the task to run.
     * @param runnable Task.
     */
    public void setRunnable(Runnable runnable)
    {
        this.runnable = runnable;
    }

    /**
     * Starts running the task. A second start does not run it twice as often.
     */
    public void start()
    {
        handler.removeCallbacks(beat);
        handler.post(beat);
    }

    /**
     * Stops running the task.
     */
    public void stop()
    {
        handler.removeCallbacks(beat);
    }

}
