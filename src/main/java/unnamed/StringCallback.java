/*
 * Declares a single-method callback that receives one string value.
 */
package unnamed;

public interface StringCallback {
    void accept(String str);
}
