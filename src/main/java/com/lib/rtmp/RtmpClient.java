package com.lib.rtmp;

public class RtmpClient {
  //加载jni
  static {
    // Runs on first use of the class. A missing library throws UnsatisfiedLinkError.
    System.loadLibrary("rtmp"); 
  }
  /**
   * 建立RTMP连接
   * @param url 推流的url
   * @param isPublishMode 是否是发布者
   * @return 连接句柄(非0), 建立失败返回0
   */
  public static native long open(String url, boolean isPublishMode);
  /**
   * 从服务器端读取数据
   * @return 读取的字节数
   */
  public static native int read(long rtmpPointer, byte[] data, int offset, int size);
  /**
   * 向服务器端写入数据
   * @param rtmpPointer open()返回的值
   * @param data 写入的数据源
   * @param size 写入的数据长度
   * @param type 数据类型
   * @param ts 时间戳
   * @return 0表示成功
   */
  public static native int write(long rtmpPointer, byte[] data, int size, int type, int ts);
  /**
   * 关闭RTMP连接
   * @param rtmpPointer open()返回的值
   */
  public static native int close(long rtmpPointer);

  /**
   * @param rtmpPointer open()返回的值
   * @return 对应的推流服务器的流IP
   */
  public static native String getIpAddr(long rtmpPointer);
}
