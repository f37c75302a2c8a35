/*
 * Hosts a video surface, a play button and a sound toggle, and decides when the video plays.
 * Playback starts only when the surface exists, the screen is unlocked, the view is visible and
 * scrolled into view, and either auto-play is on or the play button was tapped. Closing any of
 * these gates calls pause, which by default rewinds to the start. Every status change goes through
 * setStatus, which runs a 100 ms progress poller only while playing, swaps button visibility and
 * posts listener callbacks to the main thread. The play and pause paths must run on the main
 * thread, while the viewed position is shared with the poller thread under the instance lock.
 */
package com.amoad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.amoad.common.ListenerPool;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class NativeVideoView extends RelativeLayout
        implements NativeVideoPlayer.NativeVideoPlayerListener {
    private static final String TAG = NativeVideoView.class.getSimpleName();

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYBACK_COMPLETED = 3;
    public static final int STATE_ERROR = 4;

    private NativeVideoPlayer mVideoPlayer;
    private PlayButton mPlayButton;
    private SoundButton mSoundButton;
    private Handler mMainHandler;

    NativeVideoView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mVideoPlayer = new NativeVideoPlayer(context);
        mVideoPlayer.setNativeVideoPlayerListener(this);
        addView(mVideoPlayer);

        mPlayButton = new PlayButton(context);
        mPlayButton.setOnClickListener(mOnPlayButtonClickListener);
        addView(mPlayButton);

        mSoundButton = new SoundButton(context);
        mSoundButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSoundButton.setChecked(true);
        addView(mSoundButton);

        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The sound button is placed after the video player, because its position is read from the
        // player's fresh bounds.
        layoutCenter(mVideoPlayer, l, t, r, b);
        layoutCenterWithPaddingMatchParent(mPlayButton, l, t, r, b);
        layoutLeftTop(mSoundButton, 0, 0);
    }

    /**
     * Offsets are measured from this view's own origin, so l and t only matter as part of the
     * width and height. For example, a 400x300 container with a 400x225 video gives margins (0,
     * 37), after integer division of 75 by 2.
     */
    private void layoutCenter(View v, int l, int t, int r, int b) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        int hMargin = (r - l - width) / 2;
        int vMargin = (b - t - height) / 2;
        v.layout(hMargin, vMargin, hMargin + width, vMargin + height);
    }

    /**
     * The button fills the whole container, and symmetric padding centers its content. For
     * example, a 400x300 container with a 100x100 measured button gets padding of 150 horizontally
     * and 100 vertically.
     */
    private void layoutCenterWithPaddingMatchParent(View v, int l, int t, int r, int b) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        int hPadding = (r - l - width) / 2;
        int vPadding = (b - t - height) / 2;
        v.setPadding(hPadding, vPadding, hPadding, vPadding);
        v.layout(0, 0, r - l, b - t);
    }

    /**
     * Pins the view to the video's top-left corner, but never above or left of (l, t).
     */
    private void layoutLeftTop(View v, int l, int t) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        int hMargin = Math.max(mVideoPlayer.getLeft(), l);
        int vMargin = Math.max(mVideoPlayer.getTop(), t);
        v.layout(hMargin, vMargin, hMargin + width, vMargin + height);
    }

    /**
     * The play button shows only for manual play in IDLE or PAUSED, and the sound button is shown
     * exactly when the play button is hidden.
     */
    private void updateVisibilityOfSubviews() {
        boolean isPlayButtonVisible = !mAutoPlayEnabled &&
                (getStatus() == STATE_IDLE || getStatus() == STATE_PAUSED);

        mPlayButton.setVisibility(isPlayButtonVisible ? VISIBLE : INVISIBLE);
        mSoundButton.setVisibility(isPlayButtonVisible ? INVISIBLE : VISIBLE);
    }

    public void setPlayer(MediaPlayer player) {
        mVideoPlayer.setMediaPlayer(player);
        // The new player takes its mute state from the sound button, so muting survives a player
        // change.
        mVideoPlayer.setMuted(!mSoundButton.isChecked());

        // The lock is needed because the poller thread writes mViewedPosition through
        // updateViewedPosition.
        synchronized (this) {
            mViewedPosition = 0;
        }
        mIsPlaybackCompleted = false;

        setStatus(STATE_IDLE);
        playIfAutoPlayEnabled();
    }

    public MediaPlayer getPlayer() {
        return mVideoPlayer.getMediaPlayer();
    }

    /**
     * The ratios are fractions of the view on screen that act as thresholds for
     * didUpdateVisibility. This method does not start or stop playback itself; the next gate event
     * applies the change.
     */
    public void setAutoPlay(boolean enabled, float inViewRatio, float outViewRatio) {
        mAutoPlayEnabled = enabled;
        mAutoPlayInViewRatio = inViewRatio;
        mAutoPlayOutViewRatio = outViewRatio;
        updateVisibilityOfSubviews();
    }

    public void setVideoSize(int width, int height) {
        mVideoPlayer.setVideoSize(width, height);
    }

    /**
     * Play Button
     */
    private View.OnClickListener mOnPlayButtonClickListener =  new View.OnClickListener() {
        // A tap is only a request, so playIfReady still pauses instead if any gate is closed.
        @Override
        public void onClick(View view) {
            playIfReady();
        }
    };

    /**
     * Auto Play
     */
    private float mAutoPlayInViewRatio;
    /**
     * With in ≥ out, these two thresholds form a hysteresis band. With in < out, crossing either
     * threshold toggles the in-view state.
     */
    private float mAutoPlayOutViewRatio;

    /**
     * The last reported rate. It starts at 0, so the first report above a threshold counts as a
     * rising crossing.
     */
    private float mPreviousInViewRate;
    private boolean mAutoPlayEnabled;
    private boolean mIsSurfaceCreated;
    private boolean mIsScreenOn;
    private boolean mIsVisible;
    private boolean mIsInView;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener registered here must be removed in onDetachedFromWindow, which does so with
        // the same instance.
        AMoAdInViewRateMonitor.sharedInstanceForView(this)
                .addListener(mInViewMonitoringListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getContext().getApplicationContext()
                .registerReceiver(mScreenStateChangeReceiver, filter);

        // Broadcasts only report changes, so the current screen state is read once on attach.
        // Before API 20 isScreenOn is used, and isInteractive after that.
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            mIsScreenOn = pm.isScreenOn();
        } else {
            mIsScreenOn = pm.isInteractive();
        }

        mIsVisible = getVisibility() == VISIBLE;

        playIfAutoPlayEnabled();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AMoAdInViewRateMonitor.sharedInstanceForView(this)
                .removeListener(mInViewMonitoringListener);
        // Unregisters from the application context, matching the context used when registering.
        getContext().getApplicationContext()
                .unregisterReceiver(mScreenStateChangeReceiver);

        pause();
    }

    private AMoAdInViewRateMonitor.Listener mInViewMonitoringListener = new AMoAdInViewRateMonitor.Listener() {
        @Override
        public void didUpdateVisibility(View view, Rect rect, float rate) {
            // A threshold counts as crossed when prev < threshold <= rate while rising, or rate <
            // threshold <= prev while falling. For example, with in=0.5 and out=0.2, moving from
            // 0.3 to 0.6 marks the view in view and plays, 0.6 to 0.4 changes nothing, and 0.4 to
            // 0.1 pauses.
            if (mAutoPlayInViewRatio >= mAutoPlayOutViewRatio) {
                if (!mIsInView && mPreviousInViewRate < rate) {
                    if (mPreviousInViewRate < mAutoPlayInViewRatio &&
                            mAutoPlayInViewRatio <= rate) {
                        mIsInView = true;
                        playIfAutoPlayEnabled();
                    }
                } else if (mIsInView && rate < mPreviousInViewRate) {
                    if (rate < mAutoPlayOutViewRatio &&
                            mAutoPlayOutViewRatio <= mPreviousInViewRate) {
                        mIsInView = false;
                        pause();
                    }
                }
            } else {
                // For example, with in=0.2 and out=0.5, moving from 0.1 to 0.3 enters view through
                // the in threshold, and moving from 0.6 to 0.4 leaves view through the out
                // threshold.
                if (!mIsInView && mPreviousInViewRate < rate) {
                    if ((mPreviousInViewRate < mAutoPlayInViewRatio &&
                                mAutoPlayInViewRatio <= rate) ||
                        (mPreviousInViewRate < mAutoPlayOutViewRatio &&
                                mAutoPlayOutViewRatio <= rate)) {
                        mIsInView = true;
                        playIfAutoPlayEnabled();
                    }
                } else if (mIsInView && rate < mPreviousInViewRate) {
                    if ((rate < mAutoPlayInViewRatio &&
                                mAutoPlayInViewRatio <= mPreviousInViewRate) ||
                        (rate < mAutoPlayOutViewRatio &&
                                mAutoPlayOutViewRatio <= mPreviousInViewRate)) {
                        mIsInView = false;
                        pause();
                    }
                }
            }
            // The rate is stored on every report, even when nothing toggles, so crossings are
            // always judged against the latest value.
            mPreviousInViewRate = rate;
        }
    };

    private BroadcastReceiver mScreenStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_USER_PRESENT fires once the keyguard is dismissed, so playback resumes after
            // unlock rather than as soon as the screen turns on.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mIsScreenOn = true;
                playIfAutoPlayEnabled();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mIsScreenOn = false;
                pause();
            }
        }
    };

    @Override
    public void onSurfaceCreated() {
        mIsSurfaceCreated = true;
        playIfAutoPlayEnabled();
    }

    @Override
    public void onSurfaceDestroyed() {
        mIsSurfaceCreated = false;
        pause();
    }

    /**
     * The visibility argument belongs to changedView, which may be this view or one of its
     * ancestors.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == VISIBLE) {
            mIsVisible = true;
            playIfAutoPlayEnabled();
        } else {
            mIsVisible = false;
            pause();
        }
    }

    /**
     * A package-visible switch, on by default, that makes pause seek back to 0.
     */
    boolean mRewindOnPause = true;
    private boolean mIsPlaybackCompleted;

    /**
     * Every gate-opening event ends here. With auto-play off it pauses instead, which also stops
     * and rewinds a video started from the play button.
     */
    private void playIfAutoPlayEnabled() {
        checkThread();
        if (mAutoPlayEnabled) {
            playIfReady();
        } else {
            pause();
        }
    }

    private void playIfReady() {
        checkThread();
        // A completed video stays completed until replay clears the flag, so gate events cannot
        // restart it.
        if (!mVideoPlayer.isInPlaybackState() || mIsPlaybackCompleted) {
            return;
        }

        // mIsInView is set only by the in-view monitor, so playback waits for the first upward
        // threshold crossing.
        if (mIsSurfaceCreated && mIsScreenOn && mIsVisible && mIsInView) {
            mVideoPlayer.play();
            setStatus(STATE_PLAYING);
        } else {
            pause();
        }
    }

    private void pause() {
        checkThread();
        // The same guard as playIfReady applies, so the final frame of a completed video is
        // neither paused nor rewound. Calling this while already paused is harmless, because
        // setStatus ignores an unchanged state.
        if (!mVideoPlayer.isInPlaybackState() || mIsPlaybackCompleted) {
            return;
        }
        mVideoPlayer.pause();
        if (mRewindOnPause) {
            mVideoPlayer.seekTo(0);
        }
        setStatus(STATE_PAUSED);
    }

    /**
     * This skips the completed-flag guard on purpose. The flag is cleared after seeking so that
     * playIfReady can proceed, and that call may still pause if a gate is closed.
     */
    public void replay() {
        checkThread();
        if (!mVideoPlayer.isInPlaybackState()) {
            return;
        }
        mVideoPlayer.seekTo(0);
        mIsPlaybackCompleted = false;
        playIfReady();
    }

    /**
     * NativeVideoPlayerListener
     */
    @Override
    public void onPlaybackCompleted() {
        // The final position is captured and one last progress notice is sent before setStatus
        // stops the poller.
        mIsPlaybackCompleted = true;
        updateViewedPosition();
        notifyProgressUpdate();
        setStatus(STATE_PLAYBACK_COMPLETED);
    }

    /**
     * setPlayer(null) resets progress and moves to STATE_IDLE, so listeners may get a transition
     * into STATE_IDLE before the one into STATE_ERROR.
     */
    @Override
    public void onError() {
        setPlayer(null);
        setStatus(STATE_ERROR);
    }

    private void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Called from wrong thread.");
        }
    }

    /**
     * OnStateChangedListener
     */
    interface OnStateChangedListener {
        /**
         * Called on the main thread after setStatus has returned, because the call is posted.
         */
        void onStateChanged(int prevState, int newState);
    }

    private ListenerPool<OnStateChangedListener> mOnStateChangedListeners = new ListenerPool<>();
    private int mPlayerStatus;

    boolean addOnStateChangedListener(OnStateChangedListener listener) {
        return mOnStateChangedListeners.add(listener);
    }

    boolean removeOnStateChangedListener(OnStateChangedListener listener) {
        return mOnStateChangedListeners.remove(listener);
    }

    public int getStatus() {
        return mPlayerStatus;
    }

    private void setStatus(int newState) {
        // Repeated calls with the same state send no notification and do not restart the poller.
        if (mPlayerStatus == newState) {
            return;
        }

        int prevState = mPlayerStatus;
        mPlayerStatus = newState;
        // On the first transition out of IDLE for a player, the sound button is unchecked if other
        // audio is already playing.
        if (prevState == STATE_IDLE) {
            AudioManager am = (AudioManager) getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am.isMusicActive()) {
                mSoundButton.setChecked(false);
            }
        }

        // The poller runs only in STATE_PLAYING, and start and stop are both idempotent.
        if (newState == STATE_PLAYING) {
            startProgressMonitoring();
        } else {
            stopProgressMonitoring();
        }

        updateVisibilityOfSubviews();
        notifyStateChanged(prevState, newState);
    }

    private void notifyStateChanged(final int prevState, final int newState) {
        mOnStateChangedListeners.enumerateWithHandler(
                new ListenerPool.Handler<OnStateChangedListener>() {
                    @Override
                    public void handle(final OnStateChangedListener listener) {
                        // Callbacks are posted even when already on the main thread, so a listener
                        // never runs inside setStatus and sees the state after it has fully
                        // settled.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStateChanged(prevState, newState);
                            }
                        });

                    }
                });
    }

    public void setVolume(float volume) {
        mVideoPlayer.setVolume(volume);
    }

    public void setSoundEnabled(boolean enabled) {
        mSoundButton.setChecked(enabled);
    }

    /**
     * Sound Button
     */
    private SoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new SoundButton.OnCheckedChangeListener() {
        // Checked means sound on, so the player is muted when the button is unchecked.
        @Override
        public void onCheckedChanged(boolean isChecked) {
            mVideoPlayer.setMuted(!isChecked);
        }
    };

    /**
     * Progress Monitoring
     */
    interface OnProgressUpdateListener {
        /**
         * Called on the main thread about every 100 ms while playing, and once more on completion.
         */
        void onProgressUpdate();
    }

    private ListenerPool<OnProgressUpdateListener> mOnProgressUpdateListeners = new ListenerPool<>();
    private ScheduledExecutorService mProgressMonitoringExecutor;
    private long mViewedPosition;

    boolean addOnProgressUpdateListener(OnProgressUpdateListener listener) {
        return mOnProgressUpdateListeners.add(listener);
    }

    boolean removeOnProgressUpdateListener(OnProgressUpdateListener listener) {
        return mOnProgressUpdateListeners.remove(listener);
    }

    private void startProgressMonitoring() {
        if (mProgressMonitoringExecutor != null) {
            return;
        }

        // A new single-thread executor is made on each start. Its first run is immediate and later
        // runs follow every 100 ms on that background thread.
        mProgressMonitoringExecutor = Executors.newSingleThreadScheduledExecutor();
        mProgressMonitoringExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateViewedPosition();
                notifyProgressUpdate();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void stopProgressMonitoring() {
        if (mProgressMonitoringExecutor == null) {
            return;
        }

        // shutdown stops further runs but lets a run already in progress finish, so one more
        // progress post can arrive after leaving STATE_PLAYING.
        mProgressMonitoringExecutor.shutdown();
        mProgressMonitoringExecutor = null;
    }

    private synchronized void updateViewedPosition() {
        // Keeps a high-water mark, so rewinds do not lower it. For example, after playing to 8000
        // ms, rewinding, and replaying to 2000 ms, it stays at 8000.
        mViewedPosition = Math.max(mViewedPosition, mVideoPlayer.getCurrentPosition());
    }

    private void notifyProgressUpdate() {
        mOnProgressUpdateListeners.enumerateWithHandler(
                new ListenerPool.Handler<OnProgressUpdateListener>() {
                    @Override
                    public void handle(final OnProgressUpdateListener listener) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgressUpdate();
                            }
                        });
                    }
                });
    }

    public float getInViewRate() {
        // This computes the rate fresh from the view, independent of the last value the monitor
        // reported.
        return AMoAdUtils.calcInViewRate(this);
    }

    public synchronized long getViewedPosition() {
        // This refreshes the mark before returning it. The lock is reentrant, so calling the
        // synchronized updateViewedPosition here is fine.
        updateViewedPosition();
        return mViewedPosition;
    }

    public long getCurrentPosition() {
        // Unlike getViewedPosition, this can go down after a rewind.
        return mVideoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mVideoPlayer.getDuration();
    }
}
