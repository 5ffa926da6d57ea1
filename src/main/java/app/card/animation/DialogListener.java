package app.card.animation;

/**
 * 加载对话框取消时使用的监听器标记接口
 */
public interface DialogListener {
}
