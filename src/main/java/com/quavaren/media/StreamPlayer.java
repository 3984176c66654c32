/*
 * Plays an audio stream by pulling compressed samples from an extractor, decoding them with
 * MediaCodec and writing the PCM into a streaming AudioTrack on an AsyncTask worker thread. The
 * outer class holds the settings from setDataSource and setVolume, starts a fresh PlayerTask on
 * each play(), and forwards pause, resume, seek and volume calls to the running task. State
 * changes reach the listener as Handler messages, so callbacks run on the Looper of the thread
 * that built the player. A one-second timer watches a counter that the decode loop bumps on every
 * input-buffer request, and reports buffering when the counter stops moving during playback.
 * setDataSource must come before play(); release() cancels the task and the timer, and a later
 * play() creates a new timer.
 */
package com.quavaren.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class StreamPlayer {

	private static final String TAG = StreamPlayer.class.getSimpleName();

	/**
	 * The only running decode task; play() cancels any previous one before replacing it.
	 */
	private PlayerTask _playerTask;

	private boolean _adtsMode = false;
	private String _streamUrl;
	private MetadataInputStream.IMetadataListener _metadataListener;
	
	private Timer _timer;
	private CheckProgressTimerTask _timerTask;
	
	public static interface StreamPlayerListener {
		public void onCompletion(StreamPlayer player);

		public void onError(StreamPlayer player);

		public void onPlaying(StreamPlayer player);
		
		public void onBuffering(StreamPlayer player);
		
		public void onBufferingUpdate(StreamPlayer player, int percent);
	}

	private StreamPlayerListener _listener;

	/**
	 * Built without an explicit Looper, so it binds to the constructing thread's Looper; worker
	 * and timer threads post message codes here (1 buffering, 2 playing, 3 completed, 4 error, 5
	 * percent in msg.obj) instead of calling the listener directly.
	 */
	private final Handler _handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			switch (msg.what) {
			case 1: // Buffering
				if (_listener != null) {
					_listener.onBuffering(StreamPlayer.this);
				}
				break;
			case 2: // Playing
				if (_listener != null) {
					_listener.onPlaying(StreamPlayer.this);
				}
				break;
			case 3: // Completed
				if (_listener != null) {
					_listener.onCompletion(StreamPlayer.this);
				}
				break;
			case 4: // Error
				if (_listener != null) {
					_listener.onError(StreamPlayer.this);
				}
				break;
			case 5: // Buffer Update
				if (_listener != null) {
					_listener.onBufferingUpdate(StreamPlayer.this, (Integer)msg.obj);
				}
				// falls through
			default:
				handled = false;
			}
			return handled;
		}
	});

	public void setListener(StreamPlayerListener listener) {
		_listener = listener;
	}
	
	/**
	 * Only stored here; the values are read when the next PlayerTask runs, so changing them
	 * affects playback only after play() is called again.
	 */
	public void setDataSource(String streamUrl, boolean adtsMode, MetadataInputStream.IMetadataListener metadataListener) {
		_streamUrl = streamUrl;
		_adtsMode = adtsMode;
		_metadataListener = metadataListener;
	}

	/**
	 * Set by stop() and polled by the decode loop and after setDataSource; a task that exits this
	 * way returns 0, which onPostExecute turns into a completion message.
	 */
	private boolean _doStop = false;
	
	/**
	 * 0 means idle, 1 buffering and 2 playing; it is written by the caller's thread, the worker
	 * and the timer thread.
	 */
	private int _state = 0;
	/**
	 * Kept even when no task exists, so the next play() starts the new task at this gain.
	 */
	private float _gain = 1.0f;
	
	/**
	 * Marks the player as buffering before anything is decoded, so isPlaying() is already true.
	 */
	public void play() {
		_state = 1;
		_doStop = false;
		_inputBufferRequestCount = 0;
		// Starting at -1 keeps the timer's first tick, which runs immediately, from seeing an
		// unchanged count of 0 and reporting buffering.
		_lastCheckedRequestCount = -1;
		
		if (_playerTask != null) {
			_playerTask.cancel(true);
		}

		if (_timer == null) {
			_timer = new Timer();
		}
		
		if (_timerTask != null) {
			_timerTask.cancel();
		}
		_timerTask = new CheckProgressTimerTask();
		// Runs at once and then every 1000 ms until stop() or release() cancels it.
		_timer.scheduleAtFixedRate(_timerTask, 0, 1000);

		_playerTask = new PlayerTask(_gain);
		
		_playerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void pause() {
		if (_playerTask != null) {
			_playerTask.pause();
		}
	}

	public void resume() {
		if (_playerTask != null) {
			_playerTask.resume();
		}
	}

	/**
	 * Does not cancel the task; the loop notices the flag on its next pass, so the track keeps its
	 * last written audio until then.
	 */
	public void stop() {
		_doStop = true;
		if (_timerTask != null) {
			_timerTask.cancel();
			_timerTask = null;
		}
	}
	
	/**
	 * The task is only told of a change; the cached _gain always updates, so a task started later
	 * picks it up.
	 */
	public void setVolume(float gain) {
		if (_playerTask != null) {
			if (gain != _gain) {
				_playerTask.setVolume(gain);
			}
		}
		_gain = gain;
	}

	/**
	 * cancel(true) leads to onCancelled, which frees the track, codec and extractor; the timer is
	 * fully cancelled, so play() must build a new one.
	 */
	public void release() {
		if (_playerTask != null) {
			_playerTask.cancel(true);
			_playerTask = null;
		}
		if (_timer != null) {
			_timerTask = null;
			_timer.cancel();
			_timer = null;
		}
		_state = 0;
	}

	public boolean isPlaying() {
		return _state > 0;
	}

	public int getCurrentPosition() {
		return _playerTask != null ? _playerTask.getCurrentPosition() : 0;
	}
	
	public int getDuration() {
		return _playerTask != null ? _playerTask.getDuration() : -1;
	}
	
	public void seekTo(long ms) {
		if (_playerTask != null) {
			_playerTask.seekTo(ms, true);
		}
	}
	
	public void seekAndPause(long ms) {
		if (_playerTask != null) {
			_playerTask.seekTo(ms, false);
		}
	}

	/**
	 * Fires once a second. If the decode loop has requested no input buffer since the previous
	 * tick while playing, it flips the state back to buffering and notifies the listener.
	 */
	private class CheckProgressTimerTask extends TimerTask {
		
		@Override
		public void run() {
			if (_lastCheckedRequestCount == _inputBufferRequestCount) {
				if (_state == 2) {
					Log.d(TAG, "Check Progress - Buffering");
					_state = 1;
					_handler.sendEmptyMessage(1);
				}
			}
			_lastCheckedRequestCount = _inputBufferRequestCount;
			// Keeps the counter small; after a reset the next tick sees a different value, so the
			// reset never looks like a stall.
			if (_inputBufferRequestCount > 9999) {
				_inputBufferRequestCount = 0;
			}
		}
	}
	
	private int _inputBufferRequestCount;
	private int _lastCheckedRequestCount;
	
	/**
	 * Owns the extractor, codec and track for one playback run; they are created in doInBackground
	 * and freed in onCancelled or onPostExecute. Result codes: 0 stopped or ended, 1 output ended
	 * before input, 2 error, 3 cancelled.
	 */
	class PlayerTask extends AsyncTask<Void, Void, Integer> {

		private Extractor _extractor;
		private MediaCodec _codec;
		private AudioTrack _audioTrack;
		
		private long _durationUs = -1;
		private int _bufferingPercent = -1;
		/**
		 * Milliseconds of the last seek target, added to the track's played time because seeking
		 * flushes the track.
		 */
		private long _seekOffset = 0;
		private float _gain;

		public PlayerTask(float gain) {
			_gain = gain;
		}
		
		public synchronized void pause() {
			if (_audioTrack != null) {
				if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					_audioTrack.pause();
				}
			}
		}

		public synchronized void resume() {
			if (_audioTrack != null) {
				if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
					_audioTrack.play();
				}
			}
		}

		/**
		 * The division is integer, so the frame count becomes whole seconds before scaling: 66150
		 * frames at 44100 Hz gives 1, so 1000 ms plus the seek offset.
		 */
		public int getCurrentPosition() {
			return _audioTrack != null ? (int)(_audioTrack.getPlaybackHeadPosition() / _audioTrack.getSampleRate() * 1000 + _seekOffset) : 0;
		}

		/**
		 * With no known duration, -1 µs divided by 1000 gives 0, so only the outer method ever
		 * reports -1.
		 */
		public int getDuration() {
			return (int)(_durationUs / 1000);
		}
		
		/**
		 * Pausing and flushing drop audio already decoded from the old position; the extractor
		 * moves to the nearest sync sample at or before the target, and play=false leaves the
		 * track paused.
		 */
		public synchronized void seekTo(long ms, boolean play) {
			if (_extractor != null && _audioTrack != null) {
				_audioTrack.pause();
				_audioTrack.flush();
				_seekOffset = ms;
				_extractor.seekTo(ms * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				if (play) {
					_audioTrack.play();
				}
				
			}
		}
		
		/**
		 * Lollipop and later use setVolume; older levels set both channels through
		 * setStereoVolume.
		 */
		public synchronized void setVolume(float gain) {
			if (_audioTrack != null) {
				if (gain != _gain) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						_audioTrack.setVolume(gain);
					}
					else {
						_audioTrack.setStereoVolume(gain, gain);
					}
				}
			}
			_gain = gain;
		}
		
		@Override
		protected void onPreExecute() {
			if (!isCancelled()) {
				_state = 1;
				_handler.sendEmptyMessage(1);
			}
		}
		
		/**
		 * Result 2 covers data-source, format and codec-creation failures; a cancel during
		 * setDataSource takes priority and yields 3.
		 */
		@SuppressLint("NewApi")
		@Override
		protected Integer doInBackground(Void... arg) {
			if (isCancelled()) {
				return 3;
			}

			// Create Extractor and set stream URL
			boolean firstSampleIsConfig = false;
			// ADTS streams go through AacExtractor with the metadata listener; everything else
			// uses the MediaExtractor wrapper.
			if (_adtsMode) {
				_extractor = new AacExtractor(_metadataListener);
				firstSampleIsConfig = true;
			}
			else {
				_extractor = new MediaExtractorWrapper();
			}
			
			try {
				_extractor.setDataSource(_streamUrl);
			}
			catch (IOException | IllegalArgumentException e) {
				Log.e(TAG, "Failed to instantiate MediaExtractor: " + e.getMessage(), e);

				return isCancelled() ? 3 : 2;
			}
			
			if (isCancelled()) {
				return 3;
			}
			
			if (_doStop) {
				return 0;
			}
			
			// Get track format
			MediaFormat format;
			try {
				format = _extractor.getMediaFormat();
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException getting track format: " + e.getMessage(), e);
				return 2;
			}

			String mime = format.getString(MediaFormat.KEY_MIME);
			// Live streams often have no duration, leaving _durationUs at -1, which also disables
			// buffer-percent reports.
			if (format.containsKey(MediaFormat.KEY_DURATION)) {
				_durationUs = format.getLong(MediaFormat.KEY_DURATION);
			}

			ByteBuffer[] codecInputBuffers = null;
			ByteBuffer[] codecOutputBuffers = null;
			
			// Create the decoder based on the track format
			try {
				_codec = MediaCodec.createDecoderByType(mime);
			}
			catch (IOException e) {
				Log.e(TAG, "Failed to initialize MediaCodec: " + e.getMessage(), e);

				return 2;
			}
			
			_codec.configure(format, null, null, 0);
			_codec.start();
			
			// Before Lollipop the codec's buffers come as arrays fetched once after start() and
			// indexed by dequeue results.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				codecInputBuffers = _codec.getInputBuffers();
				codecOutputBuffers = _codec.getOutputBuffers();
			}

			final long kTimeOutUs = 10000;
			final long kTimeToBufferMs = 750;
			
			// Calculate target audio buffer size based on audio sample rate,
			// buffer time, and number of channels
			int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			int channelConfig = channelCount > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

			// At 750 ms of 44100 Hz stereo this is 132304 bytes, traced in
			// calculateAudioBufferSize.
			int bufferSize = calculateAudioBufferSize(format, kTimeToBufferMs);
			Log.d(TAG, "Calculated Audio Track Buffer Size: " + bufferSize + " at " + sampleRate + "Hz " + (channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? "stereo" : "mono"));
			_audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, 
					sampleRate, 
					channelConfig, 
					AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize, 
					AudioTrack.MODE_STREAM);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_audioTrack.setVolume(_gain);
			}
			else {
				_audioTrack.setStereoVolume(_gain, _gain);
			}
			
			// Start playing immediately
			_audioTrack.play();
			
			boolean sawInputEOS = false;
			boolean sawOutputEOS = false;
			// Counts loop passes without decoded output while the track is not paused; it resets
			// whenever a non-empty output buffer arrives.
			int buffering = 0;
			// In ADTS mode the first queued sample is flagged as codec config data
			int sampleFlags = firstSampleIsConfig ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;
			
			// Decoder / Player Loop
			// 1. Dequeue input buffer
			// 2. Read sample data from extractor
			// 3. Queue input buffer
			// 4. Dequeue output buffer
			// 5. Copy data to raw array
			// 6. Write data to audio track
			// 7. Release output buffer
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Each pass can wait up to 10 ms on each dequeue, so 50 empty passes end the loop with
			// result 2.
			int maxBuffering = 50;
			while (!isCancelled() && !sawOutputEOS && buffering < maxBuffering && !_doStop) {
				if (_audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
					buffering++;
				}
				
				if (!sawInputEOS) {
					int inputBufIndex = _codec.dequeueInputBuffer(kTimeOutUs);
					// Counted whether or not a buffer was free; the progress timer only needs to
					// see that this loop is still running.
					_inputBufferRequestCount++;
					if (inputBufIndex >= 0) {
						
						ByteBuffer dstBuf;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							dstBuf = _codec.getInputBuffer(inputBufIndex);
						}
						else {
							// The array buffer may still hold an old position and limit, so it is
							// cleared before reading; getInputBuffer returns an already cleared
							// buffer.
							dstBuf = codecInputBuffers[inputBufIndex];
							dstBuf.clear();
						}
						
						int sampleSize = _extractor.readSampleData(dstBuf, 0);
						long presentationTimeUs = 0;

						// A negative size marks the end of input; an empty buffer is still queued,
						// carrying the end-of-stream flag.
						if (sampleSize < 0) {
							Log.d(TAG, "Got input EOS");
							sawInputEOS = true;
							sampleSize = 0;
						}
						else {
							presentationTimeUs = _extractor.getSampleTime();
						}
						
						_codec.queueInputBuffer(
								inputBufIndex, 
								0, // offset
								sampleSize, 
								presentationTimeUs, 
								sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : sampleFlags);
						// Only the first queued sample carries the config flag.
						sampleFlags = 0;

						if (!isCancelled()) {
							// Fraction of the duration that is decoded or cached: at 50 s played,
							// 10 s cached and 200 s total this gives 0.3, so 30%; only changed
							// values are posted.
							double cacheSizeSeconds = _durationUs > 0 ? ((double)(presentationTimeUs + _extractor.getCachedDuration())) / _durationUs : 0;
							int percent = (int)(cacheSizeSeconds * 100);
							if (_bufferingPercent != percent) {
								_bufferingPercent = percent;
								_handler.sendMessage(Message.obtain(_handler, 5, percent));
								Log.d(TAG, "Buffer Update: " + percent + "%");
							}
						}

						// After end of stream there is no sample to advance past.
						if (!sawInputEOS) {
							_extractor.advance();
						}
						
					} 
					else {
						Log.d(TAG, "No available input buffer.");
					}
					
				}
				
				if (isCancelled()) {
					return 3;
				}
				
				int res = _codec.dequeueOutputBuffer(info, kTimeOutUs);
				
				if (res >= 0) {
					ByteBuffer buf;
					// Empty buffers, such as a bare end-of-stream marker, do not count as
					// progress.
					if (info.size > 0) {
						buffering = 0;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						buf = _codec.getOutputBuffer(res);
					}
					else {
						buf = codecOutputBuffers[res];
					}
					// Copies info.size bytes starting at the buffer's position before the buffer
					// goes back to the codec.
					byte[] chunk = new byte[info.size];
					buf.get(chunk);
					buf.clear();
					if (chunk.length > 0) {
						_audioTrack.write(chunk, 0, chunk.length);
						
						// Fires only on the transition into playing, so the listener gets one
						// onPlaying per buffering period.
						if (!isCancelled() && _state != 2) {
							_state = 2;
							_handler.sendEmptyMessage(2);
						}
					}
					_codec.releaseOutputBuffer(res, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(TAG, "Got output EOS");
						sawOutputEOS = true;
					}
				}
				else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					Log.d(TAG, "Output buffers have changed.");
					// Needed only on older levels, where outputs are read from the array instead
					// of getOutputBuffer.
					codecOutputBuffers = _codec.getOutputBuffers();
				}
				else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat oformat = _codec.getOutputFormat();
					Log.d(TAG, "Output format has changed to " + oformat);
					int newSampleRate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					int newChannelCount = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					int newChannelConfig = newChannelCount > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
					
					// The track is rebuilt only when rate or channel layout really changes.
					if (newSampleRate != sampleRate || newChannelConfig != channelConfig) {
						sampleRate = newSampleRate;
						channelConfig = newChannelConfig;
						
						// Under the task's lock, so that pause, resume, seek and volume calls from
						// other threads never reach the released track.
						synchronized (this) {
							_audioTrack.pause();
							_audioTrack.flush();
							_audioTrack.release();
						
							bufferSize = calculateAudioBufferSize(oformat, kTimeToBufferMs);
							Log.d(TAG, "Calculated Audio Track Buffer Size: " + bufferSize + " at " + sampleRate + "Hz " + (channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? "stereo" : "mono"));
						
							_audioTrack = new AudioTrack(
									AudioManager.STREAM_MUSIC, 
									sampleRate, 
									channelConfig, 
									AudioFormat.ENCODING_PCM_16BIT, 
									bufferSize,
									AudioTrack.MODE_STREAM);
							// setStereoVolume does on every API level what setVolume does from Lollipop on.
							_audioTrack.setStereoVolume(_gain, _gain);
						
							_audioTrack.play();
						}
					}
				}
				else {
					Log.d(TAG, "dqeueueOutputBuffer returned " + res);
				}			
			}

			if (isCancelled()) {
				return 3;
			}
			_state = 0;
			// Output ending while input has not means the stream was cut off, giving 1 so
			// onPostExecute restarts; otherwise hitting the empty-pass limit gives 2, and a normal
			// end or stop gives 0.
			return sawOutputEOS && !sawInputEOS ? 1 : (buffering >= maxBuffering ? 2 : 0);
		}

		@Override
		protected void onCancelled(Integer result) {
			Log.d(TAG, "onCancelled");
			
			releaseResources();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "onPostExecute: " + result);
			
			releaseResources();
			_state = 0;

			// Result 3 can only arrive through onCancelled, so no case here needs it.
			switch (result) {
			case 0:
				_handler.sendEmptyMessage(3);
				break;
				
			case 1:
				// Attempt to reconnect when stream ends unexpectedly 
				Log.d(TAG, "Stopped because got output end of stream, attempting to reconnect.");
				// Starts a new task and timer with the same data source and current gain.
				play();
				break;
				
			case 2:
				_handler.sendEmptyMessage(4);
				break;
			}
		}
		
		/**
		 * Pausing and flushing the track before release discards audio not yet played.
		 */
		private void releaseResources() {
			if (_audioTrack != null) {
				_audioTrack.pause();
				_audioTrack.flush();
				_audioTrack.release();
				_audioTrack = null;
			}

			if (_codec != null) {
				_codec.stop();
				_codec.release();
				_codec = null;
			}

			if (_extractor != null) {
				_extractor.release();
				_extractor = null;
			}
		}
	}

	/**
	 * Returns bytes for msTime of 16-bit PCM, rounded up to a whole frame.
	 */
	private static int calculateAudioBufferSize(MediaFormat format, long msTime) {
		int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		final int bytesPerSample = 2 * channelCount;
		final int bytesPerSecond = sampleRate * bytesPerSample;
		int basebuff = (int)(bytesPerSecond * msTime / 1000);
		// Always adds between 1 and bytesPerSample bytes: 22050 Hz mono gives 33075, remainder 1,
		// so 33076; 44100 Hz stereo gives 132300, remainder 0, so a full frame is added, giving
		// 132304.
		return basebuff + (bytesPerSample - basebuff % bytesPerSample);
	}
}
