/*
 * Holds a protobuf-lite message with a name string and an item list, built through BatchBuilder.
 * One shared DEFAULT_INSTANCE is created and handed to j1_2.A when the class loads. G then returns
 * that instance, or new messages and builders, on the runtime's request.
 */
package proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q1_2;

public final class Batch extends j1_2
    implements M1_2 {
  static final Batch DEFAULT_INSTANCE = new Batch();
  private Batch() {
    this.name_ = "";
    this.items_ = j1_2.u();
  }
  private int bitField0_;
  private String name_;
  private q1_2 items_;

  // Answers the protobuf-lite runtime's requests, selected by the method ordinal.
  @Override
  protected final Object G(int i, Object obj, Object obj2) {
    // Ordinal i selects case i - 1. Ordinal 1 yields the constant 1 and ordinal 4 a fresh Batch,
    // and unlisted ordinals return null.
    switch (i - 1) {
      case 0:
        return (byte) 1;
      case 2:
        return j1_2.x(
            DEFAULT_INSTANCE,
            "",
            new Object[] {"", "", "", BatchItem.class});
      case 3:
        return new Batch();
      case 4:
        return new BatchBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }

  static {j1_2.A(Batch.class, DEFAULT_INSTANCE);
  }
}
