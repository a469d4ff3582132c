import javax.microedition.lcdui.Graphics;

/**
 * 包装图层绘制所用的画笔 / Wraps the Graphics that a layer is painted on
 */
public final class OverlayPainter {

   /** 当前画笔，绘制结束后为 null / The current Graphics, null once painting ends */
   private Graphics graphics;

   public OverlayPainter(Graphics g) {
      this.graphics = g;
   }

   /** 绑定新的画笔 / Binds another Graphics */
   public void setGraphics(Graphics g) {
      this.graphics = g;
   }

   /** 返回当前画笔 / Returns the current Graphics */
   public Graphics getGraphics() {
      return this.graphics;
   }
}
