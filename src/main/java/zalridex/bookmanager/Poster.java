/*
 * Implementations receive each event as a plain Object and decide its type.
 */
package zalridex.bookmanager;

/**
 * 抽象的事件发布接口
 * */
public interface Poster {
    void post(Object event);
}
