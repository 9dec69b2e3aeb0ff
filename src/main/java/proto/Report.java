/*
 * Holds a protobuf-lite message with author and description strings, an int status and a boolean
 * flag, built through ReportBuilder. G serves the runtime's requests, and getStatus reports the
 * status after mapping it through ReportStatus.fromNumber.
 */
package proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;

public final class Report extends j1_2
    implements M1_2 {
  static final Report DEFAULT_INSTANCE = new Report();
  private Report() {}
  private int bitField0_;
  private String author_ = "";
  private String description_ = "";
  private int status_;
  private boolean enabled_;

  // Answers the protobuf-lite runtime's requests, selected by the method ordinal.
  @Override
  protected final Object G(int i, Object obj, Object obj2) {
    // Ordinal i selects case i - 1. Ordinal 4 gives a fresh Report and ordinal 5 a new
    // ReportBuilder. Unmatched ordinals set memoizedIsInitialized to 0 for a null obj or 1
    // otherwise.
    switch (i - 1) {
      case 0:
        return memoizedIsInitialized;
      case 2:
        return j1_2.x(
            DEFAULT_INSTANCE,
            "",
            new Object[] {"", "", "", ReportStatusVerifier.INSTANCE, "", ""});
      case 3:
        return new Report();
      case 4:
        return new ReportBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        byte b = (obj == null) ? (byte) 0 : (byte) 1;
        this.memoizedIsInitialized = b;
        return null;
    }
  }
  private byte memoizedIsInitialized = 2;

  static {j1_2.A(Report.class, DEFAULT_INSTANCE);
  }

  public static Report getDefaultInstance() { return DEFAULT_INSTANCE; }

  public final String getDescription() { return this.description_; }
  public final String getAuthor() { return this.author_; }
  public final int getStatus() {
    int i = this.status_;
    int status = ReportStatus.fromNumber(i);
    // A mapped result of 0 is reported as 1, and other results pass through unchanged.
    return status == 0 ? 1 : status;
  }
}
