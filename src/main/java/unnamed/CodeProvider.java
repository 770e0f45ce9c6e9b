/*
 * Declares three integer getters that report a state, a count and a kind.
 */
package unnamed;

public interface CodeProvider {
    int getState();

    int getCount();

    int getKind();
}
