package nl.brivilio.receptenmaker;

/**
 * Activity that hosts an EditTextFragment and receives its text.
 */
public interface EditTextHost {
    /**
     * referenceTag is the value the fragment was opened with, so the host knows which field it is.
     */
    void saveEditText(String text, int referenceTag);

    void onClose();
}
