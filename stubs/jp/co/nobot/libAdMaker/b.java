// Stand-in for the AdMaker ad SDK, which is not served: it fetches nothing and does nothing.
package jp.co.nobot.libAdMaker;

public class b {
    public b() {
    }

    /** Global ad setup in the real SDK; nothing to do here. */
    public static void a() {
    }
}
