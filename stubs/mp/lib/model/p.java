/*
 * Stand-in (Fortumo library, see mp.MpUtils): the processor for requests of other types.
 */
package mp.lib.model;

public class p extends j {
}
