/*
 * Drives full-screen playback of one local video file through a MediaPlayer drawn on a SurfaceView
 * taken from the parent Activity's layout, with a seek bar, played-time and duration labels and a
 * resume icon. play() resets or recreates the player, loads the file asynchronously, and once
 * prepared starts it, sets the seek bar range in milliseconds and starts a Handler loop that
 * refreshes progress. Taps on the surface or icon, and seek-bar touches, move the shared
 * playStatus between NONE, PLAYING and PAUSED. Paths that end playback go through playComplete()
 * or stop(), which reset the status, cancel the refresh loop and update the icon.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.renvovan.rainbowchat.R;

import java.io.File;

/**
 * 本地视频播放器（全屏播放，带有基本进度条UI）.
 */
public class VideoPlayWrapper
{
	private static final String TAG = "VideoPlayWrapper";
	
	/**
	 * NONE covers never started, finished, failed and stopped, so a tap in that state must call
	 * play() rather than resume().
	 */
	enum PlayStatus
	{
		NONE , PLAYING , PAUSED
	};
	
	/** 当前视频是否正在播放中的状态值 */
	private PlayStatus playStatus = PlayStatus.NONE;
	/** 父Activity */
	private Activity parentActivity = null;
	/** 数据流播放器 */
	private MediaPlayer mediaPlayer;
	/** 进度条组件 */
	private SeekBar seekBar;
	private SurfaceView sv;
	private ImageView viewContinuePlayIcon;
	private TextView viewCurrentPlayedTime;
	private TextView viewVideoDuration;
	/** 要播放的本地视频短文件的绝对地址 */
	private String videoFilePath = null;
	
	/**
	 * Surface destruction releases the player through stop(), so the next play() has to build a
	 * fresh MediaPlayer.
	 */
	private SurfaceHolder.Callback callback = new SurfaceHolder.Callback()
	{
		// 创建SurfaceHolder
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			Log.i(TAG , "【视频播放器】[callback]SurfaceHolder 被创建【1】.");
		}
		
		// 改变SurfaceHolder
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format , int width , int height)
		{
			Log.i(TAG , "【视频播放器】[callback]SurfaceHolder 大小被改变【2】.");
		}
		
		// 销毁SurfaceHolder
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.i(TAG , "【视频播放器】[callback]SurfaceHolder 被销毁【3】!");
			stop();
		}
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the refresh loop
	 * runs there.
	 */
	private Handler progressRefreshHandler = null;
	private Runnable progressRefreshRunnable = null;
	private boolean progressRefreshExcuting = false;

	/**
	 * The views are looked up by id, so the Activity's content view must already be set before
	 * this runs.
	 */
	public VideoPlayWrapper(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
		
		this.initViews();
		this.initListeners();
	}
	
	private void initViews()
	{
		this.mediaPlayer = new MediaPlayer();
		this.seekBar = (SeekBar)this.parentActivity.findViewById(R.id.common_short_video_player_ac_progressView);
		this.sv = (SurfaceView)this.parentActivity.findViewById(R.id.common_short_video_player_ac_videoView);
		this.viewCurrentPlayedTime = (TextView)this.parentActivity.findViewById(R.id.common_short_video_player_ac_currentPlayTimeView);
		this.viewVideoDuration = (TextView)this.parentActivity.findViewById(R.id.common_short_video_player_ac_videoDurationView);
		this.viewContinuePlayIcon = (ImageView)this.parentActivity.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
		
		// Seek bar values are milliseconds because onPrepared sets its max to getDuration().
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Touching the bar while nothing is playing restarts the stored file instead of
				// seeking.
				if(playStatus == PlayStatus.NONE)
					play(videoFilePath);
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser)
			{
				if (playStatus == PlayStatus.PLAYING)
				{
					// The refresh loop's own setProgress calls also fire this callback with
					// fromUser false; this check keeps them from being fed back into seekTo.
					if (fromUser)
						mediaPlayer.seekTo(progress, MediaPlayer.SEEK_CLOSEST);
				}
			}
		});
		
		this.sv.getHolder().addCallback(callback);
		this.sv.getHolder().setKeepScreenOn(true);
		
		// 初始化视频进度显示的定时器（用于实时更新已播放的时间和进度条）
		this.progressRefreshHandler = new Handler();
		this.progressRefreshRunnable = new Runnable()
		{
			public void run()
			{
				// Reposts itself every 500 ms while the player is playing; once isPlaying() is
				// false (paused or finished) the chain ends until start_progressRefresh() is
				// called again.
				if(VideoPlayWrapper.this.mediaPlayer != null && VideoPlayWrapper.this.mediaPlayer.isPlaying())
				{
					int cuurentTimeMs = VideoPlayWrapper.this.mediaPlayer.getCurrentPosition();
					// The formatter gets whole seconds, e.g. 65400 ms becomes 65.
					VideoPlayWrapper.this.viewCurrentPlayedTime.setText(ToolKits.durationFormatToString(cuurentTimeMs/1000));
					VideoPlayWrapper.this.seekBar.setProgress(cuurentTimeMs);
					
					if(!VideoPlayWrapper.this.progressRefreshExcuting)
					{
						VideoPlayWrapper.this.progressRefreshExcuting = false;
						VideoPlayWrapper.this.progressRefreshHandler.postDelayed(VideoPlayWrapper.this.progressRefreshRunnable, 500);
					}
				}
			}
		};
	}
	
	private void initListeners()
	{
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d(TAG, "【视频播放器】正在点击surfaceView，当前playStatus="+playStatus);
				
				// The same listener serves the surface and the icon, toggling pause and resume or
				// starting from the stored path.
				switch (playStatus)
				{
					case PLAYING :
					{
						pause();
						break;
					}
					case PAUSED :
					{
						resume();
						break;
					}
					case NONE :
					{
						if(videoFilePath != null)
						{
							play(videoFilePath);
						}
						else
						{
							Log.d(TAG, "【视频播放器】正在点击surfaceView，且playStatus=NONE，但videoFilePath==null，无法播放视频！");
						}
						break;
					}
					default :
						break;
				}
			}
		};
		this.sv.setOnClickListener(clickListener);
		this.viewContinuePlayIcon.setOnClickListener(clickListener);
	}
	
	/**
	 * Only the resume icon depends on the status: shown for NONE and PAUSED, hidden while PLAYING.
	 */
	private void regreshUI()
	{
		switch (playStatus)
		{
			case NONE :
			case PAUSED :
			{
				this.viewContinuePlayIcon.setVisibility(View.VISIBLE);
				break;
			}
			case PLAYING :
				this.viewContinuePlayIcon.setVisibility(View.GONE);
				break;
			default :
				break;
		}
	}
	
	/** 停止播放 */
	public void stop()
	{
		// 停止定时显示进度条的定时器
		this.stop_progressRefresh();
		// 停止已有的播放
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying())
		{
			// The refresh loop is cancelled first so no queued update reads the player that is
			// about to be released.
			this.mediaPlayer.stop();
		}
		// 进行销毁播放对象
		if (this.mediaPlayer != null)
		{
			this.mediaPlayer.release();
			// A null player tells play() to create a new one and makes the refresh runnable skip
			// its work.
			this.mediaPlayer = null;
		}
		
		playStatus = PlayStatus.NONE;
		
		this.regreshUI();
	}
	
	/** 暂停播放 */
	public void pause()
	{
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying())
		{
			this.mediaPlayer.pause();
			
			playStatus = PlayStatus.PAUSED;
			
			this.stop_progressRefresh();
			
			this.regreshUI();
			
			Log.d(TAG, "【视频播放器】播放已被暂停。");
		}
	}
	
	/** 恢复播放 */
	public void resume()
	{
		// Only PAUSED continues from the current position; NONE, and also PLAYING, fall through to
		// play(), which starts the file again from 0.
		if (playStatus == PlayStatus.PAUSED)
		{
			// 继续之前的播放状态
			this.mediaPlayer.start();
			
			playStatus = PlayStatus.PLAYING;
			
			this.start_progressRefresh();
			
			Log.d(TAG, "【视频播放器】播放已被恢复。。");
		}
		// 重新播放
		else
		{
			play(this.videoFilePath);
			
			Log.d(TAG, "【视频播放器】播放已重新开始。。。");
		}
		
		this.regreshUI();
	}
	
	public void play(String videoFilePath)
	{
		// Stored before any check, so later taps and seek-bar touches retry this path even if this
		// attempt fails.
		this.videoFilePath = videoFilePath;
		
		try
		{
			final File file = new File(this.videoFilePath);
			// The thrown exception is caught at the end of this method and reported through
			// playComplete(true).
			if (!file.exists())
			{
				Log.w(TAG, "【视频播放器】视频文件" + videoFilePath + "不存在!");
				throw new Exception("【视频播放器】[play]视频文件不存在，本次播放不能继续！(file=" + file.getAbsolutePath() + ")");
			}
			
			if (this.mediaPlayer == null)
			{
				Log.w(TAG, "【视频播放器】[play]mediaPlayer居然=null，它不是在initViews里就实化好了吗？");
				this.mediaPlayer = new MediaPlayer();
			}
			else
			{
				// 重用已有的播放器前先重置
				this.mediaPlayer.reset();
			}
			
			// The bar is cleared before loading so the previous run's position is not shown.
			seekBar.setProgress(0);
			// 设置声音效果
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// 设置播放的文件
			this.mediaPlayer.setDataSource(file.getAbsolutePath());
			Log.i(TAG, "【视频播放器】[play]mediaPlayer开始装载视频文件\"" + file.getAbsolutePath() + "\"");
			// 进行缓冲
			this.mediaPlayer.prepareAsync();
			// Runs once prepareAsync has finished loading the file.
			this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				// 当prepareAsync异步调用完成，就会回调这个方法
				public void onPrepared(MediaPlayer mp)
				{
					try
					{
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\"" + file.getAbsolutePath() + "\" 完成.");
						mediaPlayer.setDisplay(sv.getHolder());
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\"" + file.getAbsolutePath() + "\" 马上开始播放(起始位置0ms)...");
						
						mediaPlayer.start();
						
						playStatus = PlayStatus.PLAYING;
						
						regreshUI();
						
						// With max equal to the duration in milliseconds, setProgress and seekTo
						// share one unit.
						mediaPlayer.seekTo(0);
						seekBar.setMax(mediaPlayer.getDuration());
						
						Log.i(TAG, "【视频播放器】>>>>>>>>>>> mediaPlayer.getDuration()=" + mediaPlayer.getDuration());
						
						// A zero or negative duration is handled as a failure: the player is
						// stopped, the status returns to NONE and no duration label or refresh
						// loop is set up.
						if(mediaPlayer.getDuration() <= 0)
						{
							Log.e(TAG, "【视频播放器】[play_onPrepared]本次竟然mediaPlayer.getDuration()=" + mediaPlayer.getDuration() + "！赶紧调用delayToPlayForErrorEtc()，不然视频就不往下播放了！");

							mediaPlayer.stop();
							playComplete(true);
						}
						else
						{
							// 视频总时长的显示
							viewVideoDuration.setText(ToolKits.durationFormatToString(mediaPlayer.getDuration()/1000));

							// 定时显示视频锁播放到的位置
							start_progressRefresh();
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "【视频播放器】[play_onPrepared]出错了，", e);
						playComplete(true);
					}
				}
			});
			
			// 给mediaPlayer设置播放完毕监听器
			this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					try
					{
						Log.i(TAG, "【视频播放器】[play_onCompletion]视频文件\"" + file.getAbsolutePath() + "\" 播放完毕.");
						if(mediaPlayer != null)
							mediaPlayer.stop();
						
						// A normal end calls playComplete(false), which also moves the bar to its
						// end.
						playComplete(false);
					}
					catch (Exception e)
					{
						Log.e(TAG, "【视频播放器】[play_onCompletion]出错了，", e);
						playComplete(true);
					}
				}
			});
			
			// 跟surfaceView的大小尺寸做一下适配，否则如果不一样，视频播放的效果将会受影响（视频会被surfaceView拉伸或压缩）
			this.mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
			{
				public void onVideoSizeChanged(MediaPlayer mp, int width , int height)
				{
					// Refits only when the video's size differs from the view's current size.
					if (mediaPlayer.getVideoWidth() != sv.getWidth() || mediaPlayer.getVideoHeight() != sv.getHeight())
					{
						autoFitVideoSize(parentActivity, sv , sv.getWidth() , sv.getHeight());
					}
				}
			});
			
			// 视频播放出错时结束本次播放
			this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					Log.e(TAG, "【视频播放器】[play_onError]onError中的回调：播放出错，马上自动重播，what=" + what + ",extra=" + extra);
					
					playComplete(true);
					
					// Returning false leaves the error unhandled, so MediaPlayer also calls the
					// completion listener set above.
					return false;
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "【视频播放器】[play]播放视频广告时发生了未知错误，" + e.getMessage(), e);
			playComplete(true);
		}
	}
	
	/**
	 * The player is not released here; it stays for the next play(), which resets it.
	 */
	protected void playComplete(boolean withError)
	{
		Log.d(TAG, "播放完成，到这里来了吗？？？withError="+withError);
		
		playStatus = PlayStatus.NONE;
		
		this.stop_progressRefresh();
		this.regreshUI();

		// 正常放完，则将进度条拉到最后
		if (!withError)
		{
			seekBar.setProgress(seekBar.getMax());
		}
	}
	
	/**
	 * Removing callbacks when none are queued does nothing, so this can be called repeatedly.
	 */
	public void stop_progressRefresh()
	{
		this.progressRefreshHandler.removeCallbacks(this.progressRefreshRunnable);
		this.progressRefreshExcuting = false;
	}
	
	/**
	 * Clearing first keeps a single refresh chain; delay 0 runs the first update on the handler's
	 * next turn.
	 */
	public void start_progressRefresh()
	{
		this.stop_progressRefresh();
		//立即开始德 进度跟新
		this.progressRefreshHandler.postDelayed(this.progressRefreshRunnable, 0);
	}
	
	/**
	 * 按视频实际宽高与给定的显示区域宽高，计算出缩放比例，使视频按原比例尽量充满整个surfaceView.
	 * @param ctx 上下文（用于判断当前屏幕方向）
	 * @param sv 目标surfaceView
	 * @param sw 显示区域的宽
	 * @param sh 显示区域的高
	 */
	public void autoFitVideoSize(Context ctx, SurfaceView sv, float sw, float sh)
	{
		// 原视频的实际大小
		float vh = mediaPlayer.getVideoHeight();
		// The scale is the larger of the two size ratios, so the video fits inside the view and
		// keeps its aspect ratio.
		float vw = mediaPlayer.getVideoWidth();
		
		float max;
		// sw and sh are the view's size as laid out in the current orientation, so width goes with
		// width and height with height in portrait and landscape alike.
		if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			max = Math.max(vw / sw, vh / sh);
		else
			max = Math.max(vw / sw, vh / sh);
		
		// 算出了放大的比例
		vw = (int) Math.ceil(vw / max);
		// Example: video 400x300 in an 800x400 view gives ratios 0.5 and 0.75, max 0.75, so the
		// size becomes ceil(533.3)=534 by 400.
		vh = (int) Math.ceil(vh / max);
		
		// The cast requires the SurfaceView's parent to be a FrameLayout; any other layout
		// parameters raise ClassCastException.
		FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) sv.getLayoutParams();
		rp.width = (int) vw;
		rp.height = (int) vh;
		sv.setLayoutParams(rp);
	}
}
