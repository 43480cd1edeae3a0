package zalsaTix.LocalServer.E;

public class OverLimitedException extends RuntimeException {
}
