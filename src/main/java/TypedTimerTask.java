import java.util.TimerTask;

/**
 * 按类型分发的计时器任务 / Timer task that dispatches to its target by type
 */
final class TypedTimerTask extends TimerTask {

   /** 计时器执行时调用的对象 / Object to call when timer executes */
   private Object target = null;

   /** 定时器类型 - 0=刷新,1=更新,2=键盘 / Timer type (0=refresh, 1=update, 2=keyboard) */
   private byte taskType = 0;

   /**
    * An unknown type does nothing when the task runs.
    */
   public TypedTimerTask(int type, Object obj) {
      this.taskType = (byte)type;
      this.target = obj;
   }

   /**
    * 定时器执行方法 / Timer execution method
    */
   public final void run() {
      // Errors are swallowed so that a failing target does not stop the Timer thread.
      try {
         switch(this.taskType) {
         case 0:
            ((Refreshable)this.target).refresh();
            break;
         case 1:
            ((Updatable)this.target).update();
            break;
         case 2:
           ((KeyCanvas)this.target).sendKeyToClient();
         }
      } catch (Throwable ignored) {
         ;
      }
   }
}
