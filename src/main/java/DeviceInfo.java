/**
 * 设备信息 / Device information
 */
public final class DeviceInfo {

   /** 缓冲模式的旋转方向：0 为 90 度，其他为 270 度 / Rotation in buffered mode: 0 is 90 degrees, else 270 */
   public static int orientation;
}
