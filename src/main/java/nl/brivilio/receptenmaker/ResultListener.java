package nl.brivilio.receptenmaker;

/**
 * Called on the main thread when an image was written to path; success is false when nothing was
 * decoded or the write failed.
 */
public interface ResultListener {
    void onResult(String path, boolean success);
}
