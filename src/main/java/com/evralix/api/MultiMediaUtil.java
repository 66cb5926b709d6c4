/*
 * Drives the aircraft camera through GduCommunication for single, continuous and delayed photos
 * and for video recording. mCurrentTakeType is the shared gate: a public entry point returns early
 * unless the mode allows it, sets the mode, and then either sends the command at once when the
 * video stream is open or first runs a pre-camera step. The reply to that step comes back through
 * mHandler to takeVideoOrPicture. Outcomes arrive two ways: direct replies to each command report
 * failed sends, and cyclic state frames registered at construction reset the mode and notify the
 * listeners. While recording, a background thread reports elapsed time once a second.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;

import com.evralix.api.Util.ToolManager;
import com.evralix.api.listener.OnRecordListener;
import com.evralix.api.listener.OnTakePictureListener;
import com.evralix.drone.GimbalType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.DataUtil;

public class MultiMediaUtil {

	/**
	 * Instance field initializers, including sVideoStateCallback and sPhotoCallback, run before
	 * this body, so initCallback registers non-null callbacks; the mode starts at TAKE_NONE so the
	 * first take is accepted.
	 */
	public MultiMediaUtil(GduCommunication gduCommunication) {
		mGduCommunication = gduCommunication;
		mCurrentTakeType = TAKE_NONE;
		initCallback();
		initHandler();
	}
	// 底层通信类
	private GduCommunication mGduCommunication;
	// 拍摄模式：拍照、录像、空闲、连续拍照
	private int mCurrentTakeType;
	// 拍照回调监听器
	private OnTakePictureListener mTakePicListener;
	// 录像回调监听器
	private OnRecordListener mOnRecordListener;
	// 消息handler
	private Handler mHandler;
	// 视频保存的文件名
	private String videoName;
	// 录像计时用的线程
	private Thread videoTimeThread;
	// 飞机回传的录像时长
	private short cb_RecordingTime;

	// 是否正在录像
	private boolean isRecording;
	// 照片保存的文件名
	private String mPictureName;
	// 定时拍照的时间间隔
	private int mPicturePeriod;
	// 定时拍照的数量
	private int mPictureNum;

	/**
	 * Message codes posted to mHandler from socket callbacks; handleMessage turns them into
	 * listener calls.
	 */
	private static final int PRE_CAMERA_SUCCEED = 1;
	private static final int PRE_CAMERA_FAILED = 2;
	private static final int RECORD_OPEN_SUCCEED = 3;
	private static final int RECORD_OPEN_FAILED = 4;
	private static final int RECORD_STOP_FAILED = 5;
	private static final int RECORD_STOP_SUCCEED = 6;
	private static final int TAKE_PICTURE_SUCCEED = 7;
	private static final int TAKE_PICTURE_FAILED = 8;

	/**
	 * Values of mCurrentTakeType; takeVideoOrPicture sends a video command only for TAKE_VIDEO and
	 * a photo command for any other value.
	 */
	private static final int TAKE_PICTURE = 0x10;
	private static final int TAKE_VIDEO = 0x11;
	private static final int TAKE_NONE = 0x12;
	private static final int TAKE_CONTINUE_PICTURE = 0x13;
	private static final int TAKE_DELAY_PICTURE = 0x14;

	/**
	 * @Title: initCallback
	 * @Description: 初始化飞机状态回调
	 */
	private void initCallback() {
		// 录像状态回调
		mGduCommunication.addCycleACKCB((byte) 38, sVideoStateCallback);
		// 照相状态回调
		mGduCommunication.addCycleACKCB((byte) 36, sPhotoCallback);
	}

	/**
	 * @Title: initHandler
	 * @Description: 初始化handler
	 */
	private void initHandler() {
		// A Handler built with no Looper argument binds to the Looper of the thread running the
		// constructor, so that thread needs one, and every message below is handled there.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PRE_CAMERA_SUCCEED:
					// Resumes the take whose mode was set before startPreCamera was called.
					takeVideoOrPicture();
					break;
				case PRE_CAMERA_FAILED: {
					// Only video mode reports a pre-camera failure; picture modes get no callback.
					// Either way the take is over, so the next one is accepted.
					if (mCurrentTakeType == TAKE_VIDEO) {
						if (mOnRecordListener != null) {
							mOnRecordListener.onRecordError(515);
						}
					}
					mCurrentTakeType = TAKE_NONE;
				}
					break;
				case RECORD_OPEN_FAILED: {
					mCurrentTakeType = TAKE_NONE;
					if (mOnRecordListener != null) {
						mOnRecordListener.onRecordError(516);
					}
				}
					break;
				// arg1 carries the code chosen by the sender, 528 from stopVideo, passed on
				// unchanged; the mode is not reset here.
				case RECORD_STOP_FAILED: {
					// 拿到错误码
					int stopErrorCode = msg.arg1;
					if (mOnRecordListener != null) {
						mOnRecordListener.onRecordError(stopErrorCode);
					}
				}
					break;
				case TAKE_PICTURE_SUCCEED:
					if (mTakePicListener != null) {
						mTakePicListener.onTakePictureSucceed(mPictureName);
					}
					break;
				case TAKE_PICTURE_FAILED:
					int errorCode = msg.arg1;
					if (mTakePicListener != null) {
						mTakePicListener.onTakePictureFailed(errorCode);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/***************************************************************************
	 * 拍照部分
	 */

	/**
	 * 拍单张照片
	 */
	public void takePicture() {
		// 当前正在拍摄时不能进行拍照操作
		if (mCurrentTakeType != TAKE_NONE)
			return;
		// The mode is set before either branch, since takeVideoOrPicture, reached directly or
		// after the pre-camera reply, picks the photo command from it.
		mCurrentTakeType = TAKE_PICTURE;
		// 视频已打开，可以直接拍照，不需要先进行预拍照操作
		if (GlobalVariable.isOpenVideoStream) {
			takeVideoOrPicture();
		} else {
			// 先进行预拍照操作
			startPreCamera();
		}
	}

	/**
	 * 连续拍照，并设置时间间隔
	 * 
	 * @param num
	 *            照片数量
	 * @param period
	 *            时间间隔
	 */
	public void takePicture(int num, int period) {
		if (mCurrentTakeType != TAKE_NONE)
			return;
		// sPhotoCallback decrements mPictureNum once per photo frame, and only for a continuous
		// take. With num 3, the first two frames leave it at 2 and 1 and keep the mode; the third
		// brings it to 0 and releases the mode.
		mPictureNum = num;
		mPicturePeriod = period;
		mCurrentTakeType = TAKE_CONTINUE_PICTURE;
		// For the ByrdT_EnWei_Zoom gimbal the pre-camera step is skipped whether or not the video
		// stream is open.
		if (GlobalVariable.gimbalType == GimbalType.ByrdT_EnWei_Zoom) {
			takeVideoOrPicture();
		} else {
			// 判断视频是否被打开，没打开先预拍照，再拍照
			if (GlobalVariable.isOpenVideoStream) {
				takeVideoOrPicture();
			} else {
				startPreCamera();
			}
		}

	}

	/**
	 * 延时拍照: delayTime seconds from now, one picture as takePicture() takes it
	 * 
	 * @param delayTime
	 *            延时时间, in seconds
	 */
	public void takePicture(int delayTime) {
		// Schedules the single-shot takePicture on mHandler's thread; delayTime 3 posts it 3000 ms
		// later. The busy check runs when the delay ends, so a take started in between makes the
		// delayed one return without effect. The long literal keeps the product in long
		// arithmetic.
		mHandler.postDelayed(this::takePicture, delayTime * 1000L);
	}

	/**
	 * 真正进行拍照
	 */
	private void takePictures() {
		byte type = 0;
		byte num = 0;
		byte period = 0;
		// The card check is skipped for the ByrdT_EnWei_Zoom gimbal and when no photo listener is
		// set; on failure the mode is released so the next take is accepted.
		if (!GlobalVariable.insertSD && GlobalVariable.gimbalType != GimbalType.ByrdT_EnWei_Zoom
				&& mTakePicListener != null) {
			mCurrentTakeType = TAKE_NONE;
			mTakePicListener.onTakePictureFailed(519);
			return;
		}
		// 连续拍照时 type=1，并带上数量和间隔
		if (mCurrentTakeType == TAKE_CONTINUE_PICTURE) {
			// Type 0 is a single shot with zero count and period; type 1 adds both. The byte casts
			// keep only the low 8 bits, so num 300 is sent as 44.
			type = 1;
			num = (byte) mPictureNum;
			period = (byte) mPicturePeriod;
		}

		// This reply only confirms delivery; on failure the mode is released and 4096 reported,
		// while the photo result itself comes through sPhotoCallback.
		mGduCommunication.takePhoto(type, num, period, new SocketCallBack() {

			@Override
			public void callBack(byte state, GduFrame bean) {
				// 同步接收判断
				if (state != 0 || bean == null) {
					mCurrentTakeType = TAKE_NONE;
					if (mTakePicListener != null) {
						mTakePicListener.onTakePictureFailed(4096);
					}
				}
			}
		});
	}

	/**
	 * 停止拍照
	 */
	public void stopTakePicture() {
		// 只有连续拍照模式才会停止
		if (mCurrentTakeType == TAKE_CONTINUE_PICTURE) {

			// The mode is released before the stop command is sent, so a new take can start even
			// if the stop reply later fails.
			mCurrentTakeType = TAKE_NONE;
			// type=-1 表示停止定时拍照
			mGduCommunication.takePhoto((byte) -1, (byte) 0, new SocketCallBack() {

				@Override
				public void callBack(byte state, GduFrame bean) {
					// 同步接收判断
					if (mTakePicListener != null && (state != 0 || bean == null)) {
						mTakePicListener.onTakePictureFailed(4096);
					}
				}
			});
		}
	}

	/***************************************************************************
	 * 录像部分
	 */

	/**
	 * 开始录像
	 */
	public void takeVideo() {
		// A single photo in progress makes the call report 513; a continuous photo or a running
		// video makes it return silently.
		if (mCurrentTakeType != TAKE_NONE && mCurrentTakeType != TAKE_PICTURE)
			return;
		if (mCurrentTakeType == TAKE_PICTURE) {
			if (mOnRecordListener != null) {
				mOnRecordListener.onRecordError(513);
			}
			return;
		}
		// The card check applies only while a listener is set, and fails before the mode changes,
		// so it stays TAKE_NONE.
		if (!GlobalVariable.insertSD && mOnRecordListener != null) {
			mOnRecordListener.onRecordError(519);
			return;
		}
		mCurrentTakeType = TAKE_VIDEO;
		if (GlobalVariable.isOpenVideoStream) {
			takeVideoOrPicture();
		} else {
			startPreCamera();
		}
	}

	/**
	 * 结束录像
	 */
	public void stopVideo() {
		// Type 1 asks to stop. Only a failed send is reported here, through the handler with code
		// 528; the mode is reset only in sVideoStateCallback.
		mGduCommunication.recordVideo((byte) 1, (byte) 0, new SocketCallBack() {
			@Override
			public void callBack(byte state, GduFrame bean) {
				if (state != 0 || bean == null) {
					Message message = new Message();
					message.what = RECORD_STOP_FAILED;
					message.arg1 = 528;
					mHandler.sendMessage(message);
				}
			}
		});
	}

	/***************************************************************************
	 * 公用部分
	 */

	/**
	 * @Title: takeVideoOrPicture
	 * @Description: 选择拍摄照片还是拍摄视频
	 */
	private void takeVideoOrPicture() {
		// Reached directly from an entry point or from the handler after the pre-camera step
		// succeeds.
		if (mCurrentTakeType == TAKE_VIDEO) {
			recordVideo();
		} else {
			takePictures();
		}
	}

	/**
	 * @Title: startPreCamera
	 * @Description: 开启预拍照功能，判断云台、视频或摄像头是否被占用
	 */
	private void startPreCamera() {
		// The reply becomes a handler message so the follow-up runs on mHandler's thread; a
		// non-zero state or null frame counts as failure, which handleMessage uses to release the
		// mode.
		mGduCommunication.beginOrPausePreCamera(false, new SocketCallBack() {

			@Override
			public void callBack(byte state, GduFrame bean) {
				Message message = new Message();
				message.what = PRE_CAMERA_FAILED;
				// 正常应答
				if (state == 0 && bean != null) {
					message.what = PRE_CAMERA_SUCCEED;
				}
				// 发送信息
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * @Title: recordVideo
	 * @Description: 开始录像
	 */
	private void recordVideo() {
		// Repeats the card check for takes resumed after the pre-camera step; here the mode is
		// released before 519 is reported.
		if (!GlobalVariable.insertSD && mOnRecordListener != null) {
			mCurrentTakeType = TAKE_NONE;
			mOnRecordListener.onRecordError(519);
			return;
		}
		// Type 0 starts recording; a failed send posts RECORD_OPEN_FAILED, whose handler resets
		// the mode and reports 516 without reading arg1.
		mGduCommunication.recordVideo((byte) 0, (byte) 0, new SocketCallBack() {
			@Override
			public void callBack(byte state, GduFrame bean) {
				// 未收到数据或者状态机不对
				if (state != 0 || bean == null) {
					Message message = new Message();
					message.what = RECORD_OPEN_FAILED;
					message.arg1 = 4096;
					mHandler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * @ClassName: sVideoStateCallback
	 * @Type: MultiMediaUtil
	 * @Description: 接收录像状态机
	 */
	public SocketCallBack sVideoStateCallback = new SocketCallBack() {

		@Override
		public void callBack(byte state, GduFrame bean) {
			// Byte 0 is the recording state, a value read from offset 1 is the elapsed time used
			// in cases 3 and 6, and a value read from offset 3 names the video. videoName is
			// rebuilt on every frame, so listeners get the name from the latest one.
			int cb_VideoState = bean.frame_content[0];
			// 视频名称
			long videoTime = DataUtil.byteToLong(bean.frame_content, 3);
			videoName = "GDU_" + ToolManager.getTime(videoTime);
			switch (cb_VideoState) {
			// State 2 reports 517, then sends its own stop command; onRecordEnd fires when that
			// reply arrives, whatever its state.
			case 2: {
				isRecording = false;
				mCurrentTakeType = TAKE_NONE;
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecordError(517);
				}
				// 停止录像并保存
				if (mGduCommunication != null) {
					mGduCommunication.recordVideo((byte) 1, (byte) 0, new SocketCallBack() {
						@Override
						public void callBack(byte state, GduFrame bean) {
							if (mOnRecordListener != null) {
								mOnRecordListener.onRecordEnd(videoName);
							}
						}
					});
				}
			}
				break;
			case 3:
			// Only the first frame in states 3 or 6 while isRecording is false fires onRecordStart
			// and starts the timer thread, and only if a listener is set. Every such frame
			// refreshes cb_RecordingTime, which the timer compares against.
			case 6: {
				if (!isRecording) {
					isRecording = true;
					if (mOnRecordListener != null) {
						mOnRecordListener.onRecordStart(videoName);
						// 开启计时线程
						if (videoTimeThread == null || !videoTimeThread.isAlive()) {
							videoTimeThread = new Thread(recordTimeRun);
							videoTimeThread.start();
						}
					}
				}
				cb_RecordingTime = ByteUtilsLowBefore.byte2short(bean.frame_content, 1);
			}
				break;
			case 5: {
				// onRecordEnd fires only if recording had been flagged as started.
				if (mOnRecordListener != null && isRecording) {
					mOnRecordListener.onRecordEnd(videoName);
				}
				isRecording = false;
				// isRecording is cleared before the interrupt because recordTimeRun catches the
				// interruption and keeps looping; it exits only on seeing isRecording false.
				if (videoTimeThread != null && videoTimeThread.isAlive()) {
					videoTimeThread.interrupt();
				}
				mCurrentTakeType = TAKE_NONE;
			}
				break;
			// State 10 stops the timer and reports 520 but leaves the mode unchanged, so new takes
			// stay blocked until a later state frame resets it.
			case 10: {
				isRecording = false;
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecordError(520);
				}
				if (videoTimeThread != null && videoTimeThread.isAlive()) {
					videoTimeThread.interrupt();
				}
			}
				break;
			case 0: {
				mCurrentTakeType = TAKE_NONE;
				isRecording = false;
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecordEnd(videoName);
				}
				if (videoTimeThread != null && videoTimeThread.isAlive()) {
					videoTimeThread.interrupt();
				}
			}
				break;
			case 9: {
				isRecording = false;
				mCurrentTakeType = TAKE_NONE;
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecordError(519);
				}
				if (videoTimeThread != null && videoTimeThread.isAlive()) {
					videoTimeThread.interrupt();
				}
			}
				break;
			// Any unlisted state resets the mode and the flag, stops the timer and reports 4097.
			default: {
				mCurrentTakeType = TAKE_NONE;
				isRecording = false;
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecordError(4097);
				}
				if (videoTimeThread != null && videoTimeThread.isAlive()) {
					videoTimeThread.interrupt();
				}
			}
				break;
			}
		}
	};

	// 文件录像时间
	private short time = 0;
	/**
	 * 录像时间计时run
	 */
	private Runnable recordTimeRun = new Runnable() {

		@Override
		public void run() {
			// The loop ends only when isRecording turns false; an interrupt just cuts the
			// one-second sleep short.
			while (isRecording) {
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecording(time);
				}
				// time stays 0 until a frame gives a positive elapsed value, then counts up from
				// it once per tick. Example: cb_RecordingTime 12 sets time to 12; if no newer
				// frame raises it, time 19 is the first tick where the gap exceeds 6 and
				// onRecordEnd fires.
				if (time == 0 && cb_RecordingTime > 0) {
					time = cb_RecordingTime;
				} else if (time > 0) {
					time++;
					// 超过6s说明停止录像状态机没有回调
					if (time - cb_RecordingTime > 6) {
						if (mOnRecordListener != null) {
							mOnRecordListener.onRecordEnd(videoName);
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Resets the counter so the next recording starts from its own first frame.
			time = 0;
		}
	};

	/**
	 * 设置录像监听器
	 * 
	 * @param onRecordListener
	 */
	public void setOnRecordListener(OnRecordListener onRecordListener) {
		// May be null; every use in this class checks for null first.
		mOnRecordListener = onRecordListener;
	}

	/**
	 * 设置拍照监听器
	 * 
	 * @param onTakePicListener
	 */
	public void setOnTakePictureListener(OnTakePictureListener onTakePicListener) {
		mTakePicListener = onTakePicListener;
	}

	/***************************************************************************
	 * 回调 拍照
	 */
	/**
	 * 接收拍照状态机
	 */
	public SocketCallBack sPhotoCallback = new SocketCallBack() {

		@Override
		public void callBack(byte state, GduFrame bean) {
			// 拍完一次照
			// Any photo frame ends a single take. A continuous take stays on until its last
			// photo's frame, so stopTakePicture can still stop it before then.
			if (mCurrentTakeType != TAKE_CONTINUE_PICTURE || --mPictureNum <= 0)
				mCurrentTakeType = TAKE_NONE;
			int photoState = bean.frame_content[0];
			switch (photoState) {
			// State 2 is passed to the listener as error code 2; any other non-zero state is
			// passed as its own value.
			case 2: {
				Message fullMessage = new Message();
				fullMessage.what = TAKE_PICTURE_FAILED;
				fullMessage.arg1 = 2;
				mHandler.sendMessage(fullMessage);
			}
				break;
			case 0: {
				Message message = new Message();
				message.what = TAKE_PICTURE_SUCCEED;
				long timeStamp = DataUtil.byteToLong(bean.frame_content, 3);
				// For ByrdT_EnWei_Zoom the frame's time value is multiplied by 1000 before naming
				// the picture. mPictureName is set before the message is sent, so the handler
				// reads the new name.
				if (GlobalVariable.gimbalType == GimbalType.ByrdT_EnWei_Zoom) {
					timeStamp = 1000 * timeStamp;
				}
				mPictureName = "GDU_"
						+ ToolManager.getTime(timeStamp);
				mHandler.sendMessage(message);
			}
				break;
			default: {
				Message message = new Message();
				message.what = TAKE_PICTURE_FAILED;
				message.arg1 = photoState;
				mHandler.sendMessage(message);
			}
				break;
			}
		}
	};

}
