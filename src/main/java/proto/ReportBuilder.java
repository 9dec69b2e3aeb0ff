/*
 * Builder for Report messages, seeded through the e1_2 superclass with Report.DEFAULT_INSTANCE.
 */
package proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;

public final class ReportBuilder
    extends e1_2
    implements M1_2 {
  ReportBuilder(BuilderAccess access) {
    super(Report.DEFAULT_INSTANCE);
  }
}
