/*
 * Stand-in (Fortumo library, see mp.MpUtils): holds the library's logger.
 */
package mp.lib;

public class am {
    public static final an a = new an();
}
