/**
 * 设置完成后继续启动 / Continues startup once the settings are done
 */
public interface HandlerUIIFace {

   /** 显示客户端视图 / Shows the client view */
   void continueStartup();
}
