package unnamed;

/**
 * Holds a listener, an id and a payload.
 */
final class RequestEntry {
  /**
   * Fields are public and mutable; the constructor only copies its arguments.
   */
  public Screen screen;
  public Object payload;
  public int id;

  public RequestEntry(Screen r, int id, Object payload) {
    this.screen = r;
    this.id = id;
    this.payload = payload;
  }
}
