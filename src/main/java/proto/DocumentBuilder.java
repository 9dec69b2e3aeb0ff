/*
 * Builder for Document that starts from Document.DEFAULT_INSTANCE and writes into the message held
 * in the superclass field w, which setItems casts back to Document.
 */
package proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q1_2;

public final class DocumentBuilder
    extends e1_2
    implements M1_2 {
  DocumentBuilder(BuilderAccess access) {
    super(Document.DEFAULT_INSTANCE);
  }
  public final DocumentBuilder setItems(int i, EditPagerAdapter editPagerAdapter) {
    g();
    Document document = (Document) this.w;
    // Calling getClass() on the argument throws NullPointerException for null before the list is
    // touched.
    editPagerAdapter.getClass();
    q1_2 items = document.items_;
    // The list is copied before the first write when it is still immutable.
    if (!items.a()) {
      document.items_ = j1_2.v(items);
    }
    // Replaces the element at index i under the List contract, so i must lie between 0 and size
    // minus 1.
    document.items_.set(i, editPagerAdapter);
    return this;
  }
}
