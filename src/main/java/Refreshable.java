/**
 * 刷新计时器的目标（类型 0） / Target of the refresh timer (type 0)
 */
public interface Refreshable {

   /** 定时刷新 / Periodic refresh */
   void refresh();
}
