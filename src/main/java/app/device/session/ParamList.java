package app.device.session;

import java.util.ArrayList;

/**
 * パラメータリスト。
 * <br>
 * 1つの文字列リストのショートカット用。
 */
public class ParamList extends ArrayList<String> {
    /**
     * コンストラクタ。
     * <br>
     * 受けとった引数を自身に追加。
     *
     * @param params 追加する文字列。
     */
    public ParamList(String params) {
        super();
        // A null argument is still added, giving a one-element list that holds null.
        this.add(params);
    }
}
