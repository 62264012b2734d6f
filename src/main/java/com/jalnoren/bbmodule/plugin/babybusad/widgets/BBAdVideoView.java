/*
 * A layout view that wraps a full-screen video player for a video ad, reporting a countdown each
 * second and the end of playback to listeners. videoStart shows the view, rewinds, and once the
 * player is prepared starts a Timer. The Timer's task reads duration and position, posts a message
 * to a Handler and, when no whole seconds remain, cancels itself and stops playback. totalTime and
 * currentTime are written on the timer thread and read by the Handler. The host must forward
 * onResume, onPause and onDestory, and videoPlayIsSuccess, set by the finish callback, keeps
 * resume and pause away from a finished video.
 */
package com.jalnoren.bbmodule.plugin.babybusad.widgets;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.jalnoren.bbmodule.utils.BBResources;
import com.jalnoren.bbmodule.utils.ReflectUtil;
import com.jalnoren.common.wiget.BBFullScreenVideoView;
import com.jalnoren.common.wiget.BBVideoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 描述:视频广告播放控件,包含了倒计时控件.
 */
public class BBAdVideoView extends RelativeLayout implements BBVideoView.PlayerViewCallback {

    /** 播放器控件 */
    private BBFullScreenVideoView mBBVideoView;

    /** 视频广告地址 */
    private String mVideoPath;
    /** 播放器当前位置 */
    private int mVideoCurrentPosition;
    /** 广告的ID */
    private String adID;
    /** 视频是否播放完成 */
    private boolean videoPlayIsSuccess;
    /** 广告的文件夹名称 */
    private String adIdFolder;
    /** 广告的时间戳 */
    private String timeStamp;

    /** Time数据 */
    private long totalTime;
    /**
     * Last player position in milliseconds.
     */
    private long currentTime;


    /**
     * Created anew on each onPrepared and cancelled on pause, on destroy or when the countdown
     * reaches zero. onResume does not create one itself.
     */
    private Timer countDownTimer;

    /** 倒计时的事件收集器 */
    private IBBAd.OnVideoCountDownListener mOnVideoCountDownListener;
    /**
     * onPlayFinish calls this without a null check, so it must be set before playback can finish.
     */
    private IBBAd.OnVideoPlaySuccessListener mOnVideoPlaySuccessListener;
    private IBBAd.OnVideoPlayErrorListener mOnVideoPlayErrorListener;


    public BBAdVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public BBAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init does not use the style argument, so the -1 has no effect.
        init(context, attrs, -1);
    }

    public BBAdVideoView(Context context) {
        super(context);
        init(context, null, -1);
    }

    /**
     * 初始化
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // getContext is cast to Activity, so the view must be built with an Activity context.
        // Layout and id are looked up by resource name.
        LayoutInflater.from(context).inflate(BBResources.getIdentifier((Activity) getContext(), "bb_bbad_video_view", "layout"), this);
        mBBVideoView = (BBFullScreenVideoView) findViewById(BBResources.getIdentifier((Activity) getContext(), "bb_bbad_video_view_bbvideoview", "id"));
        // Registers this view so the player calls onPlayFinish.
        mBBVideoView.setPlayerViewCallback(this);
    }

    /**
     * 设置广告的ID
     *
     * @param adID
     */
    public void setAdID(String adID) {
        this.adID = adID;
    }

    /**
     * 设置广告的文件夹和时间戳
     *
     * @param adIdFolder 广告的文件夹
     * @param timestamp  广告的时间戳
     */
    public void setAdIdFolderAndStamp(String adIdFolder, String timestamp) {
        this.adIdFolder = adIdFolder;
        this.timeStamp = timestamp;
    }

    /**
     * 设置播放的地址
     */
    public void setVideoPath(String videoPath) {
        this.mVideoPath = videoPath;
        // The player receives the path directly, and mVideoPath only keeps a copy.
        this.mBBVideoView.setVideoPath(videoPath);
    }

    /**
     * 当倒计时发生改变的时候
     *
     * @param listener
     */
    public void setOnVideoCountDownListener(IBBAd.OnVideoCountDownListener listener) {
        this.mOnVideoCountDownListener = listener;
    }

    /**
     * 设置了视频播放完成的监听
     *
     * @param listener
     */
    public void setOnVideoPlaySuccessListener(IBBAd.OnVideoPlaySuccessListener listener) {
        this.mOnVideoPlaySuccessListener = listener;
    }

    /**
     * 视频播放异常的时候的监听
     *
     * @param listener
     */
    public void setOnVideoPlayErrorListener(IBBAd.OnVideoPlayErrorListener listener) {
        this.mOnVideoPlayErrorListener = listener;
    }

    /**
     * 当Activity进入onResume的时候，视频应该resume
     */
    public void onResume() {
        // Resumes from the position saved in onPause. After onDestory that position is 0.
        if (!videoPlayIsSuccess) {
            show();
            mBBVideoView.seekTo(mVideoCurrentPosition);
            mBBVideoView.start();
        }
    }

    /**
     * 当Activity进入onPause的时候，视频应该pause和停止倒计时
     */
    public void onPause() {
        if (!videoPlayIsSuccess) {
            // The position is saved before pausing so onResume can seek back to it.
            mVideoCurrentPosition = mBBVideoView.getCurrentPosition();
            mBBVideoView.pause();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    /**
     * 当Activity进入onDestory，视频应该停止，并且倒计时应该停止
     */
    public void onDestory() {
        mBBVideoView.clearFocus();
        mBBVideoView.clearAnimation();
        mBBVideoView.stopPlayback();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        mVideoCurrentPosition = 0;
    }

    /**
     * 用于外界调用视频播放的时候
     */
    public void videoStart() {
        show();
        // Clears the flag so a finish from an earlier run does not block this one.
        videoPlayIsSuccess = false;
        mBBVideoView.seekTo(0);
        mBBVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // No countdown starts if playback already finished before the player was prepared.
                if (!videoPlayIsSuccess) {
                    countDownTimer = new Timer();
                    // First run at once, then every 1000 ms.
                    countDownTimer.schedule(new CountDownTimerTask(mp), 0, 1000);
                }
            }
        });
        mBBVideoView.start();
    }

    /**
     * 显示控件
     */
    public void show() {
        if (!isShowing()) {
            this.setVisibility(VISIBLE);
        }
    }

    /**
     * 隐藏控件
     */
    public void hide() {
        if (isShowing()) {
            this.setVisibility(GONE);
        }
    }

    /**
     * 目前是否显示中
     *
     * @return
     */
    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }

    /**
     * 视频播放完成时，标记完成并通知监听
     */
    @Override
    public void onPlayFinish() {
        videoPlayIsSuccess = true;
        // Passes the folder and timestamp given to setAdIdFolderAndStamp, which are null if it was
        // never called.
        mOnVideoPlaySuccessListener.onSuccess(adIdFolder, timeStamp);
    }

    private class CountDownTimerTask extends TimerTask {

        private MediaPlayer mp;
        /**
         * Kept per task, so the five-second event is sent at most once per Timer.
         */
        private boolean sendEventUmengFlag = false;

        public CountDownTimerTask(MediaPlayer mp) {
            this.mp = mp;
        }

        @Override
        public void run() {
            try {
                totalTime = mp.getDuration();
                currentTime = mp.getCurrentPosition();
                // Integer division means this fires once the position reaches 6000 ms: 6000/1000 =
                // 6 is above 5, while 5999 gives 5.
                if (!sendEventUmengFlag && currentTime / 1000 > 5) {
                    sendEventUmengFlag = true;
                    try {
                        ReflectUtil.invokeStaticMethod("com.jalnoren.bbmodule.system.jni.PlatformSystem", "sendEventUMeng", new Object[]{"9ce08a6bd96f452d891ea4d434f1d73d", adID});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Truncates toward zero. With 30000 ms total and 29001 ms played, 999/1000 gives
                // 0, so the stop branch runs within the last second before the real end.
                int remainingSeconds = (int) ((totalTime - currentTime) / 1000);
                // The task runs on the Timer thread. The listener and the player's view calls are
                // reached through the Handler, so they run on the thread that created this view.
                sendCountDownMessage();
                if (remainingSeconds == 0) {
                    sendEventUmengFlag = false;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    mCountDownHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mBBVideoView.clearFocus();
                            mBBVideoView.clearAnimation();
                            mBBVideoView.stopPlayback();
                        }
                    });
                    // Reset so a later onResume starts from the beginning.
                    mVideoCurrentPosition = 0;

                    try {
                        // Reports the completed duration with the ad id.
                        ReflectUtil.invokeStaticMethod("com.jalnoren.bbmodule.system.jni.PlatformSystem", "sendDurationUMeng", new Object[]{"f3bd31b004f842928a448045f89d8dfc", adID});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendCountDownMessage() {
        // The message carries no data. The Handler reads the shared fields when it runs, so it may
        // see values newer than those of this tick.
        Message message = new Message();
        mCountDownHandler.sendMessage(message);
    }

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the view. The
     * countdown listener has no null check and must be set before videoStart.
     */
    private Handler mCountDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mOnVideoCountDownListener.countDown(totalTime, currentTime);
        }
    };

}
