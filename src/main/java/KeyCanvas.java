/*
 * Canvas base class that turns raw device input into portable key codes and rotated touch points,
 * and paints either directly or through a rotated off-screen image. Key events pass through
 * mapKeyCode into the onKey* hooks. Where the platform gives no repeat events, keyPressed
 * schedules a one-shot 800 ms TypedTimerTask that calls sendKeyToClient, and a release cancels it.
 * paint hands a shared OverlayPainter to onPaintLayer; in buffered mode it then draws the buffer
 * onto the screen as a rotated Sprite. The screenshot key sets a flag, so the next paint also
 * renders into an image that is saved using the ConfigScreen path and format settings.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class KeyCanvas extends Canvas implements CanvasListener {
   /**
    * One painter for all paints; its Graphics is swapped in for each paint and cleared afterwards.
    */
   private static OverlayPainter overlayPainter;
   /**
    * Buffered-mode image, sized with the screen's width and height swapped; it is dropped when the
    * screen size changes or painting fails.
    */
   private static Image cachedImage;

   /** 是否启用双缓冲 / Whether to use buffered painting */
   public static boolean useBuffer;

   /**
    * Sprite transform, TRANS_ROT90 or TRANS_ROT270. mapPoint inverts it for touch input.
    */
   int transform;
   /**
    * Screen size from when the buffer was last made, used to notice size changes; in unbuffered
    * mode getWidth and getHeight return these when they are above zero.
    */
   private int cachedHeight;
   private int cachedWidth;

   /** 脏标记，由 markDirty() 设置 / Dirty flags set by markDirty() */
   public int repaintFlags;

   /**
    * State of the emulated repeat: 1 ready to schedule, 2 stopped after an overlapping press until
    * release, 3 a native repeat has been seen.
    */
   private byte keyState;
   /**
    * Raw code of the last press, mapped again and sent by sendKeyToClient when the timer fires.
    */
   private static int lastKeyCode;
   private static Timer repeatTimer;
   /**
    * 0 no key down, 1 pressed, 2 repeating natively.
    */
   private byte keyRepeatState;

   /**
    * Set by the screenshot key and cleared by the next paint that uses it.
    */
   private static boolean captureScreen;

   public KeyCanvas() {
      this.transform = this.computeTransform();
      this.cachedHeight = 0;
      this.cachedWidth = 0;
      this.repaintFlags = 0;
      this.keyState = 1;
     
      this.keyRepeatState = 0;

   }

   private int computeTransform() {
      // Called on every buffered paint, so a change of DeviceInfo.orientation takes effect on the
      // next frame.
      return this.transform = DeviceInfo.orientation == 0?Sprite.TRANS_ROT90:Sprite.TRANS_ROT270;
   }

   public static void cancelRepeatTimer() {
      if(KeyCanvas.repeatTimer != null) {
         // The timer is cancelled and dropped, so a pending held-key call cannot fire after a
         // release or a new press.
         KeyCanvas.repeatTimer.cancel();
         KeyCanvas.repeatTimer = null;
      }

   }

   protected void keyPressed(int keyCode) {
      // Screenshot key: -10, or 9 while the client is not editing text, and only when the
      // ScreenShot setting (1 Png, 2 Jpeg) is not 0; the capture itself happens in paint.
      if((keyCode == -10 || keyCode == Canvas.KEY_NUM9 &&!WebClient.client.isEditing()) && Integer.parseInt(ConfigScreen.settings[1]) != 0) {
         captureScreen = true;
         this.repaint();
      }

      // A second press while a key is still marked down stops the emulated repeat until the next
      // release.
      if((KeyNames.platform == -1 || KeyNames.platform == 4 ||!this.hasRepeatEvents()) && this.keyState == 1 && this.keyRepeatState != 0) {
         this.keyState = 2;
         cancelRepeatTimer();
         this.keyRepeatState = 0;
      }

      try {
         // Marks the key as down before the hook runs; errors from mapping or the hook are
         // swallowed so that the timer step below still runs.
         this.keyRepeatState = 1;
         this.onKeyPress(this.mapKeyCode(keyCode));
      } catch (Exception ignored) {
         ;
      }

      // Emulation is used only on platforms -1 and 4 or without native repeat events; the task
      // runs once, so a held key is reported once, after 800 ms.
      if((KeyNames.platform == -1 || KeyNames.platform == 4 ||!this.hasRepeatEvents()) && this.keyState == 1) {
         lastKeyCode = keyCode;
         cancelRepeatTimer();
         TypedTimerTask task = new TypedTimerTask(2, this);
         repeatTimer = new Timer();
         repeatTimer.schedule(task, 800L);
      }

   }

   /**
    * Runs on the timer thread.
    */
   public final void sendKeyToClient() {
      WebClient.client.onKeyHeld(this.mapKeyCode(lastKeyCode));
   }

   protected void keyReleased(int keyCode) {
      try {
         // A release makes the emulation possible again after state 2; state 3 is not reset here.
         if((KeyNames.platform == -1 || KeyNames.platform == 4 ||!this.hasRepeatEvents()) && this.keyState == 2) {
            this.keyState = 1;
         }

         this.keyRepeatState = 0;
         cancelRepeatTimer();
         this.onKeyRelease(this.mapKeyCode(keyCode));
      } catch (Exception ignored) {
         ;
      }

   }

   protected void keyRepeated(int keyCode) {
      try {
         this.keyState = 3;
         this.keyRepeatState = 2;
         // A native repeat replaces the emulated held-key timer.
         cancelRepeatTimer();
         this.onKeyRepeat(this.mapKeyCode(keyCode));
      } catch (Exception ignored) {
         ;
      }

   }

   /** 按键事件回调，子类覆写 / Key event callbacks, override in subclasses */
   protected void onKeyPress(int keyCode) {
   }

   /** 按键释放回调 / Key release callback */
   protected void onKeyRelease(int keyCode) {
   }

   /** 长按重复回调 / Key repeat callback */
   protected void onKeyRepeat(int keyCode) {
   }

   /** 返回画布宽度，双缓冲模式下返回离屏图像宽度 / Returns canvas width, uses off-screen image width in buffered mode */
   public int getWidth() {
      if(useBuffer) {
         // The buffer is the rotated screen; before it exists, swapping the screen's height and
         // width gives the same sizes.
         return cachedImage == null?super.getHeight():cachedImage.getWidth();
      } else {
         return this.cachedWidth > 0?this.cachedWidth:super.getWidth();
      }
   }

   /** 返回画布高度，双缓冲模式下返回离屏图像高度 / Returns canvas height, uses off-screen image height in buffered mode */
   public int getHeight() {
      if(useBuffer) {
         return cachedImage == null?super.getWidth():cachedImage.getHeight();
      } else {
         return this.cachedHeight > 0?this.cachedHeight:super.getHeight();
      }
   }

   /** 清除离屏缓冲图像 / Clear the off-screen buffered image */
   public static void clearCachedImage() {
      cachedImage = null;
   }


   /** 绑定绘制器到画笔 / Bind the shared painter to the given graphics */
   private static void paintOverlay(Graphics g) {
      if(overlayPainter == null) {
         overlayPainter = new OverlayPainter(g);
      } else {
         overlayPainter.setGraphics(g);
      }

   }

  protected void paint(Graphics g) {
      Image screenshotImage = null;
      Graphics originalGraphics = null;

      // During a capture, everything below draws into a screen-sized image, which is copied onto
      // the real screen at the end.
      if(captureScreen) {
         try {
            // The screen's own size, as in buffered mode getWidth() and getHeight() give the
            // rotated buffer's.
            screenshotImage = Image.createImage(super.getWidth(), super.getHeight());
            originalGraphics = g;
            g = screenshotImage.getGraphics();
         } catch (Error ignored) {
            // An Error such as running out of memory cancels only this capture; painting carries
            // on to the screen.
            captureScreen = false;
         }
      }

      if(useBuffer) {
         this.computeTransform();
         // A change in screen size, for example on rotation, forces a new buffer.
         if(cachedImage != null && (this.cachedHeight != super.getHeight() ||this.cachedWidth != super.getWidth())) {
            cachedImage = null;
         }

         if(cachedImage == null) {
            try {
               this.cachedHeight = super.getHeight();
               this.cachedWidth = super.getWidth();
               // The buffer is drawn rotated, so its width is the screen height
               int imageWidth = this.cachedHeight;
               int imageHeight = this.cachedWidth;
               // Negative screen sizes fall back to the clip size of the Graphics passed in.
               if(this.cachedWidth < 0) {
                  imageHeight = g.getClipHeight();
               }

               if(imageWidth < 0) {
                  imageWidth = g.getClipWidth();
               }

               // If this throws, `cachedImage` stays null, getGraphics below fails, and the outer
               // catch turns buffering off.
               cachedImage = Image.createImage(imageWidth, imageHeight);
            } catch (Exception ignored) {
               ;
            }
         }

         try {
            Graphics bufferGraphics = cachedImage.getGraphics();
            paintOverlay(bufferGraphics);
            int bufferWidth = cachedImage.getWidth();
            int bufferHeight = cachedImage.getHeight();
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);

           
            try {
               this.onPaintLayer(overlayPainter);
            } catch (Exception ignored) {
               ;
            }

            // The clip is the screen's width by height, because the buffer's sides are swapped.
            g.setClip(0, 0, bufferHeight, bufferWidth);
            Sprite sprite = new Sprite(cachedImage);
            sprite.setTransform(this.transform);
            sprite.defineReferencePixel(0, 0);
            sprite.setPosition(0, 0);
            sprite.paint(g);
         } catch (Throwable ignored) {
            // Any failure turns buffered mode off for all later paints, which then use the direct
            // branch.
            useBuffer = false;
            cachedImage = null;
         }
      } else {
         paintOverlay(g);

        
         try {
            this.onPaintLayer(overlayPainter);
         } catch (Throwable ignored) {
            ;
         }
      }

      if(overlayPainter != null) {
         // A Graphics is only valid during paint, so the painter lets go of it.
         overlayPainter.setGraphics(null);
      }

      if(captureScreen) {
         originalGraphics.drawImage(screenshotImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        // Setting 1 is the format and setting 2 the path; when setting 3 is 1, saving runs on a
        // new thread, otherwise ScreenShotTask.execute runs it.
        int screenshotFormat = Integer.parseInt(ConfigScreen.settings[1]);
         if(Integer.parseInt(ConfigScreen.settings[3]) == 1) {
            ScreenShotThread screenShotThread = new ScreenShotThread(this, ConfigScreen.settings[2], screenshotImage, screenshotFormat, true);
           
            screenShotThread.start();
            System.gc();
         } else {
            ScreenShotTask screenShotTask = new ScreenShotTask(this, ConfigScreen.settings[2], screenshotImage, screenshotFormat, true);
            screenShotTask.execute();
         }

         captureScreen = false;
      }

}

   /** 自定义图层绘制钩子，子类覆写 / Custom layer paint hook, override in subclasses */
   protected void onPaintLayer(OverlayPainter painter) {
   }

   /** 标记需要重绘（脏标记） / Mark as dirty (for repaint) */
   public final void markDirty() {
      // 30 is binary 11110, which sets bits 1 to 4 and leaves bit 0 as it was.
      this.repaintFlags |= 30;
      this.repaint();
   }

   /** 如有脏标记则重绘 / Repaint if there are dirty flags */
   public final void repaintIfDirty() {
      // The flags are not cleared here, so they stay set until other code resets them.
      if(this.repaintFlags != 0) {
        this.repaint();
      }

   }

   /** 请求重绘 / Request a repaint */
   public final void repaintNow() {
      this.repaint();
   }

   /** 触屏坐标变换（双缓冲模式下处理旋转） / Touch coordinate transformation (handles rotation in buffered mode) */
   private int[] mapPoint(int originalX, int originalY) {
      // Turns a touch point into buffer coordinates. With a 240×320 screen and a touch at (40,
      // 100): ROT90 gives (100, 240 − 40 = 200), and ROT270 gives (320 − 100 = 220, 40). In
      // unbuffered mode the point is passed through.
      int[] transformedCoord = new int[2];
      if(useBuffer) {
         if(this.transform == Sprite.TRANS_ROT90) {
            transformedCoord[0] = originalY;
            transformedCoord[1] = super.getWidth() - originalX;
         } else {
            transformedCoord[0] = super.getHeight() - originalY;
            transformedCoord[1] = originalX;
         }
      } else {
         transformedCoord[0] = originalX;
         transformedCoord[1] = originalY;
      }

      return transformedCoord;
   }

   /** 转换后的触屏按下 / Mapped touch press */
   protected void pointerPressed(int x, int y) {
    int[] mapped = this.mapPoint(x, y);
      this.onPointerPress(mapped[0], mapped[1]);
   }

   /** 转换后的触屏释放 / Mapped touch release */
   protected void pointerReleased(int x, int y) {
     int[] mapped = this.mapPoint(x, y);
      this.onPointerRelease(mapped[0], mapped[1]);
   }

   /** 转换后的触屏拖动 / Mapped touch drag */
   protected void pointerDragged(int x, int y) {
     int[] mapped = this.mapPoint(x, y);
      this.onPointerDrag(mapped[0], mapped[1]);
   }

   /** 触屏按下回调，子类覆写 / Touch press callback, override in subclasses */
   protected void onPointerPress(int x, int y) {
   }

   /** 触屏释放回调 / Touch release callback */
   protected void onPointerRelease(int x, int y) {
   }

   /** 触屏拖动回调 / Touch drag callback */
   protected void onPointerDrag(int x, int y) {
   }

   /** 将设备特定键码映射为标准键码 / Map device-specific key codes to standard key codes */
    private int mapKeyCode(int rawKeyCode) {
      // Dial keys (0–9, *, #) are returned unchanged. Other keys are mapped by key name first,
      // then by a table of raw codes, then by game action.
      if(!isDialKey(rawKeyCode)) {
         String keyName = null;

         try {
            keyName = getKeyName(rawKeyCode);
         } catch (Exception ignored) {
            ;
         }

         if(keyName != null) {
            int result;
            // Names that KeyNames rejects skip the name table and go on to the raw codes.
            if(!KeyNames.isIgnoredKeyName(keyName)) {
               keyName = keyName.toLowerCase();
               if(keyName.equals("sk2(left)")) {
                  result = -6;
               } else if(keyName.equals("sk1(right)")) {
                  result = -7;
               } else {
                  // Names with "soft" that end in '1' or start with "left" give the left soft key
                  // -6; names ending in '2' or '4' or starting with "right" give -7. A raw -7 or
                  // -6 takes precedence over the name.
                  if(keyName.indexOf("soft") != -1) {
                     if(keyName.charAt(keyName.length() - 1) == '1' || keyName.startsWith("left")) {
                        result = rawKeyCode != -7 ? -6 : -7;
                        return result;
                     }

                     if(keyName.charAt(keyName.length() - 1) == '2' || keyName.startsWith("right") || keyName.charAt(keyName.length() - 1) == '4') {
                        result = rawKeyCode != -6 ? -7 : -6;
                        return result;
                     }
                  }

                  if(keyName.equals("clear")) {
                     result = -8;
                  } else if(!keyName.equals("select") &&!keyName.equals("ok") &&!keyName.equals("send") &&!keyName.equals("fire") &&!keyName.equals("navi-center") &&!keyName.equals("start") &&!keyName.equals("enter")) {
                     if(!keyName.equals("up") &&!keyName.equals("navi-up") &&!keyName.equals("up arrow") &&!keyName.equals("\u2191")) {
                        if(!keyName.equals("down") &&!keyName.equals("navi-down") &&!keyName.equals("down arrow") &&!keyName.equals("\u2193")) {
                           if(!keyName.equals("left") &&!keyName.equals("navi-left") &&!keyName.equals("left arrow") &&!keyName.equals("sideup") &&!keyName.equals("\u2190")) {
                              if(!keyName.equals("right") &&!keyName.equals("navi-right") &&!keyName.equals("right arrow") &&!keyName.equals("sidedown") &&!keyName.equals("\u2192")) {
                                 // -99999 means no match, so the raw-code table is tried next.
                                 result = -99999;
                              } else {
                                 result = Canvas.RIGHT;
                              }
                           } else {
                              result = Canvas.LEFT;
                           }
                        } else {
                           result = Canvas.DOWN;
                        }
                     } else {
                        result = Canvas.UP;
                     }
                  } else {
                     result = Canvas.FIRE;
                  }
               }
            } else {
               result = -99999;
            }

            if(result != -99999) {
               return result;
            }
         }

         // ASCII letter codes a–z and A–Z are returned as they are.
         if((rawKeyCode < 97 || rawKeyCode > 122) && (rawKeyCode < 65 || rawKeyCode > 90)) {
            int customResult;
            // Platform-specific: -11 gives 0 on platform 0 and stays -11 on platform 3; -22 gives
            // 0 on platform 2.
            if(rawKeyCode == -11 && KeyNames.platform == 0) {
               customResult = 0;
            } else if(rawKeyCode == -11 && KeyNames.platform == 3) {
               customResult = -11;
            } else if(rawKeyCode == -22 && KeyNames.platform == 2) {
               customResult = 0;
            } else if(rawKeyCode != -6 && rawKeyCode != -21 && rawKeyCode != 21 && rawKeyCode != -202 && rawKeyCode != 57345 &&rawKeyCode != 113 && rawKeyCode != 65 && rawKeyCode != 66) {
               if(rawKeyCode != -7 && (rawKeyCode != -22 || KeyNames.platform == 3) && rawKeyCode != 22 && rawKeyCode != -203 && rawKeyCode != 57346 &&rawKeyCode != 68 && rawKeyCode != 67 && rawKeyCode != 112 && rawKeyCode != 106) {
                  if(rawKeyCode != -5 && rawKeyCode != -10 && (rawKeyCode != -20 || KeyNames.platform == 3) && rawKeyCode != 20 && rawKeyCode != 23 && rawKeyCode != -14 && rawKeyCode != -26 && rawKeyCode != -200 && rawKeyCode != 13) {
                     if(rawKeyCode != -8 && rawKeyCode != 8) {
                        if(rawKeyCode != -11 && rawKeyCode != -16 && rawKeyCode != -19 && rawKeyCode != -204) {
                           customResult = -99999;
                        } else {
                           customResult = -10000;
                        }
                     } else {
                        customResult = -8;
                     }
                  } else {
                     customResult = Canvas.FIRE;
                  }
               } else {
                  customResult = -7;
               }
            } else {
               customResult = -6;
            }

            if(customResult != -99999) {
               return customResult;
            }

            // Game action is tried last; 0 means none was found, and the raw code is returned.
            int gameAction = this.mapGameAction(rawKeyCode);
            if(gameAction != 0) {
               return gameAction;
            }
         } else {
            return rawKeyCode;
         }
      }

      return rawKeyCode;
   }

   public static boolean isDialKey(int keyCode) {
      // KEY_NUM0 to KEY_NUM9 are 48 to 57, KEY_STAR is 42 and KEY_POUND is 35.
      if(keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
         return keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND;
      } else {
         return true;
      }
   }

   private int mapGameAction(int keyCode) {
      int result;
      // Letters, -8, -11, '!', '?', '+', ',' and '-' are returned as themselves; any other code
      // uses getGameAction, and an exception from it gives 0.
      if(keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90 || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == '?' ||keyCode >= 43 && keyCode <= 45) {
         result = keyCode;
      } else {
         result = 0;

         try {
            result = getGameAction(keyCode);
         } catch (Exception ignored) {
            ;
         }

         return result;
      }

      return result;
   }

   public final void showAlert(String errorDescription, String errorMessage) {
      String fullMessage = errorDescription + errorMessage;
      // The description and message are joined without a separator and shown on the display of
      // WebClient's MIDlet.
      KeyNames.showAlert(Display.getDisplay(WebClient.midlet),fullMessage, null);
   }
}
