package unnamed;

/**
 * A screen that the task worker and the XML-RPC client report to: Integer data is progress,
 * String data is status text.
 */
public interface Screen {
    public int getType();

    public void update(Object data);
}
