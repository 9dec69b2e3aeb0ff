/*
 * Holds a protobuf-lite message with two strings, name and label, that both start empty and are
 * read through plain getters. G answers the runtime's requests, and the class hands its
 * DEFAULT_INSTANCE to j1_2.A when it loads.
 */
package proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;

public final class Version extends j1_2
    implements M1_2 {
  static final Version DEFAULT_INSTANCE = new Version();
  private Version() {}
  private int bitField0_;
  private String name_ = "";
  private String label_ = "";

  // Answers the protobuf-lite runtime's requests, selected by the method ordinal.
  @Override
  protected final Object G(int i, Object obj, Object obj2) {
    // Ordinal i selects case i - 1. Ordinal 1 returns the cached initialization byte, which starts
    // at 2, and unmatched ordinals rewrite that byte.
    switch (i - 1) {
      case 0:
        return memoizedIsInitialized;
      case 2:
        return j1_2.x(
            DEFAULT_INSTANCE,
            "",
            new Object[] {"", "", ""});
      case 3:
        return new Version();
      case 4:
        return new VersionBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        byte b = (obj == null) ? (byte) 0 : (byte) 1;
        this.memoizedIsInitialized = b;
        return null;
    }
  }
  private byte memoizedIsInitialized = 2;

  static {j1_2.A(Version.class, DEFAULT_INSTANCE);
  }

  public static Version getDefaultInstance() { return DEFAULT_INSTANCE; }

  public final String getName() { return this.name_; }
  public final String getLabel() { return this.label_; }
}
