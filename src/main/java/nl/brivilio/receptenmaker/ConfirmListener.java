package nl.brivilio.receptenmaker;

/**
 * Called once the awaited step (such as a photo download) has finished.
 */
public interface ConfirmListener {
    void onConfirm();
}
