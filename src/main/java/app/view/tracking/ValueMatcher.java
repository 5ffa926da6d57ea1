package app.view.tracking;

public interface ValueMatcher {

    /**
     * 判断给定的值是否匹配.
     *
     * @param value 候选值. 这是用来抽取比较值的数据源.
     * @return true 匹配，false otherwise
     */
    boolean matches(Object value);
}
