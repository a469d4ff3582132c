/**
 * 更新计时器的目标（类型 1） / Target of the update timer (type 1)
 */
public interface Updatable {

   /** 执行更新 / Runs the update */
   void update();
}
