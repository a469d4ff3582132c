/**
 * 画布监听标记接口，回调由 KeyCanvas 以受保护方法提供 / Canvas listener marker; KeyCanvas
 * offers its callbacks as protected methods
 */
public interface CanvasListener {
}
