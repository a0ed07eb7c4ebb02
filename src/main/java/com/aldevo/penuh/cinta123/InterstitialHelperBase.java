/*
 * Base for interstitial ad helpers that runs a caller's completion callback at a point chosen by
 * the subclass's getState(): before showing, right after showing, or when the ad closes or fails.
 * show() stores the callback in pendingAction, and the protected final completion methods let
 * subclasses fire it later. Each path calls AdLoader.release() once it is done. Static members
 * hold a single app-wide broadcast receiver that captures the current audio item when playback
 * pauses.
 */
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{

    boolean enabled = true;

    static Context appContext = null;
    static boolean isActive = false;
    /**
     * Filled in by AudioServiceReceiver, and only while awaitingPausedItem is true.
     */
    static AudioItem pausedItem = null;
    static boolean awaitingPausedItem = false;

    private static AudioServiceReceiver receiver = null;

    /**
     * The null check keeps one shared receiver at most; later calls do nothing until
     * unregisterReceiver resets it.
     */
    static void registerReceiver(Context context)
    {
        if (receiver == null)
        {
            IntentFilter mediaFilter = new IntentFilter("com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED");
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();

            AppUtils.registerAppReceiver(context, receiver, mediaFilter);
        }
    }

    static void unregisterReceiver(Context context)
    {
        if (receiver != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered with this context. The field is still cleared afterwards so that
                // registerReceiver can create a new one.
                context.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e)
            {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && "com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED".equals(intent.getAction()))
            {
                String stateString = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.STATE");

                // valueOf throws if the state extra is missing or matches no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Paused:
                        // Only the first Paused broadcast after awaitingPausedItem was set stores
                        // the item, because the flag is cleared right away.
                        if (awaitingPausedItem)
                        {
                            pausedItem = intent.getParcelableExtra("com.aldevo.penuh.cinta123.extra.CURRENT_ITEM");
                            awaitingPausedItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private Runnable pendingAction;

    /**
     * The action is cleared after it runs, so when several paths in one show reach this method,
     * the callback still runs only once.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canShow(Activity activity);
    protected abstract int getState();
    protected abstract boolean tryShow(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract void load();

    protected void onDismissed()
    {

    }

    /**
     * Example: with RUN_BEFORE_SHOW and a tryShow that fails, the callback runs before the
     * attempt. The second runPendingAction then finds null, but AdLoader.release() is still called
     * twice.
     */
    public final boolean show(Activity activity, Runnable onComplete)
    {
        pendingAction = onComplete;

        if (getState() == InterstitialState.RUN_BEFORE_SHOW)
        {
            runPendingAction();
            AdLoader.release();
        }

        final boolean tryResult = tryShow(activity);

        // A failed attempt completes right away, as does a state that completes once shown
        if (!tryResult || getState() == InterstitialState.RUN_AFTER_SHOW)
        {
            runPendingAction();
            AdLoader.release();
        }

        return tryResult;
    }

    /**
     * Runs the callback for either close state and always releases the loader; protected final
     * lets subclasses call it but not override it.
     */
    protected final void completeAndRelease()
    {
        if (getState() == InterstitialState.RUN_ON_CLOSE || getState() == InterstitialState.RUN_ON_CLOSE_OR_FAILURE)
            runPendingAction();

        AdLoader.release();
    }

    /**
     * Unlike completeAndRelease, this runs the callback only for RUN_ON_CLOSE_OR_FAILURE.
     */
    protected final void completeOnDismiss()
    {
        if (getState() == InterstitialState.RUN_ON_CLOSE_OR_FAILURE)
        {
            runPendingAction();
        }

        AdLoader.release();
    }
}
