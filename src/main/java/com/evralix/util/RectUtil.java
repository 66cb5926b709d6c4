/*
 * Converts rectangles between video-frame pixels and screen pixels in both directions. setScreenHW
 * stores the screen size, and most methods then treat the smaller side as height and the larger as
 * width, so the order of the arguments does not matter. The video resolution comes from a type
 * code (1 is 640x480, 2 is 1280x720, 3 is 1920x1080), either passed in or read from the static
 * FPVType. Until setScreenHW is called both sizes are 0, so every scale comes out 0.
 */
package com.evralix.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RectUtil {
	protected static final String TAG = "RectUtil";

	/**
	 * Static, so one value is shared by every instance and read by getPointAtScreen, the
	 * four-argument videoPoint2ScreenArg and screenPoint2VideoArg. The default of 3 selects
	 * 1920x1080.
	 */
	public static byte FPVType = 3;
	
	private int mScreenHeight;
	private int mScreenWidth;
	
	public void setScreenHW(int screenHeight,int screenWidth){
		mScreenHeight = screenHeight;
		mScreenWidth = screenWidth;
		
	}
	
	/**
	 * Scales both axes by the single height ratio and then shifts x by the horizontal crop from
	 * getCutW. Output order is [x1, x2, y1, y2]. For example, with screen 2400x1080 and type 3,
	 * the ratio is 1 and the crop is -240, so pointx 100 becomes 340. An FPVType outside 1 to 3
	 * leaves videoH at 0, and getInt then throws NumberFormatException.
	 */
	public List<Integer> getPointAtScreen(int pointx,int pointy,int width,int height){
		
		int realScreenHeight = mScreenWidth > mScreenHeight ? mScreenHeight : mScreenWidth;
		int realScreenWidth = mScreenWidth < mScreenHeight ? mScreenHeight : mScreenWidth;
		

		int videoW = 0;
		int videoH = 0;
		
		switch (FPVType) {
		case 1:
			videoW = 640;
			videoH = 480;
			break;
		case 2:
			videoW = 1280;
			videoH = 720;
			 
			break;
		case 3:
			videoW = 1920;
			videoH = 1080;
			 
			break;
		}
		
		List<Integer> list = new ArrayList<Integer>();
	
		 
		double multiple = (double) realScreenHeight / videoH;
		 
	
		double pw = width * multiple;
	
		double pH = height * multiple;
		

		int positionX1 = getInt(pointx* multiple  - getCutW(realScreenWidth,realScreenHeight,videoW,videoH));
		int positionX2 = getInt(pointx* multiple   -  getCutW(realScreenWidth,realScreenHeight,videoW,videoH) + pw );
		int positionY1 = getInt(pointy * multiple  );
		int positionY2 = getInt( pointy *multiple + pH );
		
		list.add(positionX1);
		list.add(positionX2);
		list.add(positionY1);
		list.add(positionY2);
		return list;
	}
	
	/**
	 * Uses the shared FPVType as the video type.
	 */
	public  List<Short> videoPoint2ScreenArg(int leftX,int leftY,int width,int height){
		return videoPoint2ScreenArg(leftX, leftY, width,height,FPVType);
	}
	
	/**
	 * Scales each axis on its own (stretch, no crop) and returns [x1, y1, x2, y2]. With screen
	 * 2400x1080 and type 3, scaleW is 1.25, so leftX 100 with width 200 gives x1 125 and x2 375.
	 * The short casts truncate and wrap above 32767.
	 */
	public List<Short> videoPoint2ScreenArg(int leftX,int leftY,int width,int height,int fpvType){
		int realScreenHeight = mScreenWidth > mScreenHeight ? mScreenHeight : mScreenWidth;
		int realScreenWidth = mScreenWidth < mScreenHeight ? mScreenHeight : mScreenWidth;
		int videoW = 0;
		int videoH = 0;
		
		switch (fpvType) {
		case 1:
			videoW = 640;
			videoH = 480;
			break;
		case 2:
			videoW = 1280;
			videoH = 720;
			 
			break;
		case 3:
			videoW = 1920;
			videoH = 1080;
			 
			break;
		}
		 
		float scaleH = getVideoScaleH(realScreenHeight, videoH);
		float scaleW = getVideoScaleW(realScreenWidth, videoW);
		
		short pointX = (short) (leftX*scaleW );
		short pointY = (short) (leftY*scaleH );
		 
		short pointX2 =(short) (leftX * scaleW + width * scaleW);
		short pointY2 = (short) (leftY * scaleH + height*scaleH );
		
		
		List<Short> data = new ArrayList<Short>();
		data.add(pointX);
		data.add(pointY);
		data.add(pointX2);
		data.add(pointY2);
		 
		return data;
	}
	 
	/**
	 * Same as videoPoint2ScreenArg, but uses the given picture size as it stands, without swapping
	 * sides. Note the parameter order is picH before picW.
	 */
	public  List<Short> videoPoint2ScreenArgWithHW(int leftX,int leftY,int width,int height,int picH,int picW,int fpvType){
		int realScreenHeight = picH;
		int realScreenWidth = picW;
		int videoW = 0;
		int videoH = 0;
		
		switch (fpvType) {
		case 1:
			videoW = 640;
			videoH = 480;
			break;
		case 2:
			videoW = 1280;
			videoH = 720;
			 
			break;
		case 3:
			videoW = 1920;
			videoH = 1080;
			 
			break;
		}
		 
		float scaleH = getVideoScaleH(realScreenHeight, videoH);
		float scaleW = getVideoScaleW(realScreenWidth, videoW);
		
		
		short pointX = (short) (leftX*scaleW );
		short pointY = (short) (leftY*scaleH );
		 
		short pointX2 =(short) (leftX * scaleW + width * scaleW);
		short pointY2 = (short) (leftY * scaleH + height*scaleH );
		
		
		List<Short> data = new ArrayList<Short>();
		data.add(pointX);
		data.add(pointY);
		data.add(pointX2);
		data.add(pointY2);
		 
		return data;
	}

	/**
	 * Inverts videoPoint2ScreenArg. The corners may come in either order and are turned into a
	 * top-left point plus a size, returned as [x, y, w, h] in video pixels. For example, x corners
	 * 375 and 125 on 2400x1080 give scX 125 and scW 250, which divided by 1.25 become 100 and 200.
	 */
	public  List<Short> screenPoint2VideoArg(int positionX1,int positionX2,int positionY1,int positionY2){
		int screenHeight = getScreenHeight();
		int screenWidth = getScreenWidth();
		 
		int videoW = 0;
		int videoH = 0;
		
		switch (FPVType) {
		case 1:
			videoW = 640;
			videoH = 480;
			break;
		case 2:
			videoW = 1280;
			videoH = 720;
			break;
		case 3:
			videoW = 1920;
			videoH = 1080;
			break;
		default:
			break;
		}
		float scaleH = getVideoScaleH(screenHeight, videoH);
		float scaleW = getVideoScaleW(screenWidth, videoW);

		int scX = positionX1 > positionX2 ? positionX2 : positionX1;
		int scY = positionY1 > positionY2 ? positionY2 : positionY1;
		int scW = Math.abs(positionX2 - positionX1);
		int scH = Math.abs(positionY1 - positionY2);

		List<Short> data = new ArrayList<Short>();
		data.add((short) (scX/scaleW));
		data.add((short) (scY/scaleH));
		data.add((short) (scW/scaleW));
		data.add((short) (scH/scaleH));

		return data;
	}

	public int getScreenHeight(){
		return mScreenWidth > mScreenHeight ? mScreenHeight : mScreenWidth;
	}
	
	public int getScreenWidth(){
		return mScreenWidth < mScreenHeight ? mScreenHeight : mScreenWidth;
	}

	/**
	 * Returns the larger ratio, which is the scale that makes the video cover the whole screen.
	 * For 2400x1080 against 1920x1080 this is 1.25 versus 1.0, so 1.25.
	 */
	public float getVideoScale(int screenH,int screenW,int videoH,int videoW){
		float scaleH = screenH*1.0f / videoH;
		float scaleW = screenW*1.0f / videoW;
		return scaleH > scaleW ? scaleH : scaleW;
	}
	
	

	public float getVideoScaleH(int screenH,int videoH){
		return screenH*1.0f / videoH;
	}

	
	public float getVideoScaleW(int screenW,int videoW){
		return screenW*1.0f / videoW;
	}
	
	
	/**
	 * Unlike the other switches, an unknown FPVType here falls back to 1280x720. Returns [width,
	 * height].
	 */
	private static List<Integer> getFPVWH(){
		int FPVW = 0 ;
		int FPVH = 0 ;
		 switch (FPVType) {
		case 1:
			FPVW = 640;
			FPVH = 480;
			break;
		case 2:
			FPVW = 1280;
			FPVH = 720;
			break;
		case 3:
			FPVW = 1920;
			FPVH = 1080;
			 break;
		default:
			FPVW = 1280;
			FPVH = 720;
		}
		 
		 List<Integer> list = new ArrayList<Integer>();
		 list.add(FPVW);
		 list.add(FPVH);
		return list;
		
	}
	
	/**
	 * Returns half of the amount by which the height-scaled video is wider than the screen. A
	 * positive value means each side is cropped, and a negative value means a margin on each side.
	 * For example, (1920 × 1 − 2400) / 2 gives -240.
	 */
	private static double getCutW(int screenW,int screenH,int FPVW ,int FPVH){
		 double multiple =  (double) screenH / FPVH;
		 return (FPVW * multiple - screenW) / 2;
	}
	
	/**
	 * The "0" pattern rounds half-even (2.5 gives 2, 3.5 gives 4). Infinity, NaN or out-of-range
	 * values make parseInt throw NumberFormatException.
	 */
	private static int getInt(Double value){
		
	   return Integer.parseInt(new DecimalFormat("0").format(value));
	}

}
