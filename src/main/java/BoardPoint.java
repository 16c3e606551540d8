/**
 * Mutable pair of public integer board coordinates, with no behavior.
 */
public final class BoardPoint {
  public int x;
  public int y;
}
