/*
 * Builder for Session messages, and its constructor hands Session.DEFAULT_INSTANCE to the e1_2
 * superclass as its starting point.
 */
package proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;

public final class SessionBuilder
          extends e1_2
          implements M1_2 {
  SessionBuilder(BuilderAccess access) {
    super(Session.DEFAULT_INSTANCE);
  }
}
