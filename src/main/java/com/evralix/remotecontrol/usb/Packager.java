/*
 * Splits a byte stream into frames on the delimiter 00 00 00 02. putData enqueues bytes one at a
 * time into a concurrent queue; a background thread polls them into packageH264, which holds zeros
 * aside until the delimiter completes. When it does, the collected bytes are copied into
 * mH264Datas.
 */
package com.evralix.remotecontrol.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Packager {
	/**
	 * Raw queue of boxed Byte values; the only consumer is pullData, which casts each one back to
	 * Byte.
	 */
	private ConcurrentLinkedQueue mDataQueue;
	private Thread mPackageThread;
	private Runnable mPackageRunnable;
	private byte[] mH264Datas;
	private List<Byte> mH264DataList;
	private int mH264DataLength;
	public Packager() {
		mDataQueue = new ConcurrentLinkedQueue();
		mH264Datas = new byte[1024 * 100];
		mH264DataList = new ArrayList<>();
		initThread();
	}

	private void initThread() {
		mPackageRunnable = new Runnable() {
			@Override
			public void run() {
				pullData();
			}
		};
		mPackageThread = new Thread(mPackageRunnable);
		mPackageThread.start();
	}

	private void pullData() {
		while (true) {
			if (!mDataQueue.isEmpty()) {
				packageH264((Byte) mDataQueue.poll());
			}
		}
	}
	/**
	 * Zeros not yet known to be delimiter or data; for 00 00 05 the two zeros are moved into the
	 * frame ahead of 05.
	 */
	private List<Byte> mSplitBytes = new ArrayList<>();
	public  void packageH264(byte data){
		if (data == 0x00) {
			mSplitBytes.add(data);
		}else if(data == 0x02 && mSplitBytes.size() == 3) {
            sendH264();
			mSplitBytes.clear();
		}else {
			if (mSplitBytes.size() > 0)mH264DataList.addAll(mSplitBytes);
			mH264DataList.add(data);
			mSplitBytes.clear();
		}
	}

	private void sendH264() {
		int h264Length = mH264DataList.size();
		if(h264Length > 0) {
			// Sized to the frame, replacing the 100 KB array the constructor allocated.
			mH264Datas = new byte[h264Length];
			for (int i = 0; i < h264Length; i++) {
				mH264Datas[i] = mH264DataList.get(i);
			}
			// the next frame starts empty
			mH264DataList.clear();
		}
	}

	// push data
	public synchronized void putData(byte[] datas) {
		if (datas != null && datas.length > 0) {
			for (byte data : datas) {
				mDataQueue.add(data);
			}
		}
	}


}
