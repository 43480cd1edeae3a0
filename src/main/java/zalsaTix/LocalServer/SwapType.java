/*
 * Lists two options, None and Last, with no behaviour of their own.
 */
package zalsaTix.LocalServer;

public enum SwapType {
    None, Last
}
