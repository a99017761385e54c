/*
 * Stand-in (Fortumo library, see mp.MpUtils): a request to show payment UI.
 */
package mp.lib.ui;

public class a {
}
