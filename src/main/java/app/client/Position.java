/*
 * Integer coordinate pair where NONE marks an absent position; present() is false if either
 * coordinate equals Integer.MIN_VALUE.
 */
package app.client;

public record Position(int x, int y) {
    public static final Position NONE = new Position(Integer.MIN_VALUE, Integer.MIN_VALUE);

    public boolean present() {
        return x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
    }
}
