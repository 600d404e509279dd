package kd.bos.form;

/**
 * Stand-in for the hosting platform's per-page cache of strings.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
