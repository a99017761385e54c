/*
 * Stand-in (Fortumo library, see mp.MpUtils): the processor for requests of type 1.
 */
package mp.lib.model;

public class e extends j {
    /** Stops waiting for the payment's SMS; the stand-in sends none. */
    public void d() {
    }
}
