/*
 * A single sink that hands one script string to the page side.
 */
package unnamed;

/**
 * Takes a script (or, for some kinds of ActivityCallback, the data of one) for the page.
 */
public interface WebBridge {
    void evaluate(String script);
}
