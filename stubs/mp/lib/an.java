/*
 * Stand-in (Fortumo library, see mp.MpUtils): the library's logger.
 */
package mp.lib;

public class an {
}
