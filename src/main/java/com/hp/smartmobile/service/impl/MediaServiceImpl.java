/*
 * Plays audio through one reusable MediaPlayer and tracks its state in a separate A_STATE value
 * that every method checks before touching the player. Both play overloads either load and start a
 * new source or, given null, resume the current one. Results reach the MediaPlayListener by
 * posting to the main looper, so callbacks arrive on the UI thread. Load failures report code 705,
 * resuming with nothing loaded reports 704, and an empty path reports 504.
 */
package com.hp.smartmobile.service.impl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.service.IMediaService;
import com.hp.smartmobile.service.SmartMobileService;

import java.io.IOException;

public class MediaServiceImpl extends SmartMobileService implements IMediaService {

	private MediaPlayer mp;
	/**
	 * The player's state as seen by this class; only this class's methods and listeners change it.
	 */
	private IMediaService.A_STATE current = IMediaService.A_STATE.none;
	/**
	 * Bound to the main looper so listener calls run on the UI thread whichever thread called
	 * play.
	 */
	private Handler mHandler;

	public MediaServiceImpl(IContextable context) {
		super(context);
		mHandler = new Handler(Looper.getMainLooper());
		mp = new MediaPlayer();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		OnStatusChangeListener listener = this.getInitializtionListener();
		if (listener != null) {
			listener.onReady(this);
		}
	}

	@Override
	public void play(String mediaPath, final MediaPlayListener listener) {
		if (mediaPath != null) {
			// An empty path with a listener reports 504 without touching the player.
			if (TextUtils.isEmpty(mediaPath) && listener != null) {
				mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartFail(504);
						}
					});
			} else {
				// stop then reset return the shared player to the idle state, which setDataSource
				// needs before accepting a new source.
				mp.stop();
				mp.reset();
				try {
					mp.setDataSource(mediaPath);
					// prepare is synchronous, so this call blocks until the source is ready to
					// start.
					mp.prepare();
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							current = IMediaService.A_STATE.ended;
							if (listener != null) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										listener.onCompletion();
									}
								});
							}
						}
					});
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							// Setting none makes a later play(null) report 704 instead of resuming
							// this player.
							current = IMediaService.A_STATE.none;
							String msg = "";
							// Only two error kinds get a name; any other code passes an empty
							// message.
							switch (what) {
							case MediaPlayer.MEDIA_ERROR_UNKNOWN:
								msg = "MEDIA_ERROR_UNKNOWN ";
								break;
							case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
								msg = "MEDIA_ERROR_SERVER_DIED ";
								break;
							}
							final String err = msg;
							if (listener != null) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										listener.onError(err);
									}
								});
							}
							// Returning true marks the error handled, so MediaPlayer does not also
							// call the completion listener.
							return true;
						}
					});
					mp.start();
					// Set only after start returns without throwing.
					current = IMediaService.A_STATE.playing;
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartSuccess();
							}
						});
					}
				} catch (IllegalStateException e) {
					// Each of the four exception types reports the same 705 code.
					e.printStackTrace();
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartFail(705);
							}
						});
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartFail(705);
							}
						});
					}
				} catch (SecurityException e) {
					e.printStackTrace();
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartFail(705);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartFail(705);
							}
						});
					}
				}
			}
		} else {
			// A null path resumes the loaded source; from ended, start plays it again from the
			// beginning.
			if (current == IMediaService.A_STATE.paused || current == IMediaService.A_STATE.ended) {
				mp.start();
				current = IMediaService.A_STATE.playing;
				if (listener != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartSuccess();
						}
					});
				}
			} else {
				if (current == IMediaService.A_STATE.none) {
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartFail(704);
							}
						});
					}
				} else if (current == IMediaService.A_STATE.playing) {
					// Already playing reports success again without touching the player.
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartSuccess();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * 播放音频 fileDesc 音频文件
	 * 
	 * @param fileDesc
	 * @param listener
	 *            监听返回
	 */
	@Override
	public void play(AssetFileDescriptor fileDesc, final MediaPlayListener listener) {
		if (fileDesc != null) {
			mp.stop();
			mp.reset();
			try {
				// Offset and length let the player read one entry out of a packed asset file.
				mp.setDataSource(fileDesc.getFileDescriptor(), fileDesc.getStartOffset(), fileDesc.getLength());
				mp.prepare();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						current = IMediaService.A_STATE.ended;
						if (listener != null) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									listener.onCompletion();
								}
							});
						}
					}
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						current = IMediaService.A_STATE.none;
						String msg = "";
						switch (what) {
						case MediaPlayer.MEDIA_ERROR_UNKNOWN:
							msg = "MEDIA_ERROR_UNKNOWN ";
							break;
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
							msg = "MEDIA_ERROR_SERVER_DIED ";
							break;
						}
						final String err = msg;
						if (listener != null) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(err);
								}
							});
						}
						return true;
					}
				});
				mp.start();
				current = IMediaService.A_STATE.playing;
				if (listener != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartSuccess();
						}
					});
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if (listener != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartFail(705);
						}
					});
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				if (listener != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartFail(705);
						}
					});
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				if (listener != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartFail(705);
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (listener != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartFail(705);
						}
					});
				}
			}
		} else {
			// A null descriptor resumes exactly as play does with a null path.
			if (current == IMediaService.A_STATE.paused || current == IMediaService.A_STATE.ended) {
				mp.start();
				current = IMediaService.A_STATE.playing;
				if (listener != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onStartSuccess();
						}
					});
				}
			} else {
				if (current == IMediaService.A_STATE.none) {
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartFail(704);
							}
						});
					}
				} else if (current == IMediaService.A_STATE.playing) {
					if (listener != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onStartSuccess();
							}
						});
					}
				}
			}
		}
	}

	@Override
	public void stop() {
		try {
			// Only states with a prepared source call mp.stop; every path ends in none, so
			// play(null) afterwards reports 704.
			if (current == IMediaService.A_STATE.playing || current == IMediaService.A_STATE.paused || current == IMediaService.A_STATE.ended) {
				mp.stop();
			}
			current = IMediaService.A_STATE.none;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pause() {
		if (current != IMediaService.A_STATE.none) {
			// At the end of playback the player has already stopped, so only the flag changes;
			// play(null) then restarts it.
			if (current == IMediaService.A_STATE.ended) {
				current = IMediaService.A_STATE.paused;
			} else {
				current = IMediaService.A_STATE.paused;
				mp.pause();
			}
		}
	}

	@Override
	public int getDuration() {
		// Returns 0 when nothing is loaded rather than asking the player.
		if (current == IMediaService.A_STATE.playing || current == IMediaService.A_STATE.paused || current == IMediaService.A_STATE.ended) {
			return mp.getDuration();
		}
		return 0;
	}

	@Override
	public void seekTo(int milliseconds) {
		if (current == IMediaService.A_STATE.playing || current == IMediaService.A_STATE.paused || current == IMediaService.A_STATE.ended) {
			mp.seekTo(milliseconds);
		}
	}

	@Override
	public void setVolume(int volume) {
		// The same level is applied to the left and right channels.
		mp.setVolume(volume, volume);
	}

	@Override
	public int getPlayerStatus() {
		// The value is the enum ordinal, so reordering A_STATE changes what callers receive.
		return current.ordinal();
	}

	@Override
	public int getCurrentPosition() {
		if (current == IMediaService.A_STATE.playing || current == IMediaService.A_STATE.paused) {
			return mp.getCurrentPosition();
		} else if (current == IMediaService.A_STATE.ended) {
			// After completion the reported position is the full duration.
			return mp.getDuration();
		}
		return 0;
	}

}
