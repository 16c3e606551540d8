public final class BoardPoint {
  public int column;
  public int row;
}
