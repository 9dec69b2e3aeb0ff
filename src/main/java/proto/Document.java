/*
 * Holds a large protobuf-lite message of scalars, strings, lists and nested messages, read through
 * accessors and written through DocumentBuilder. Presence of optional fields is tracked as single
 * bits in bitField0_, and the has methods test those bits. Getters for nested messages fall back
 * to that type's default instance when the field is unset. Enum-like ints pass through a
 * fromNumber mapping in which a result of 0 is reported as 1.
 */
package proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.I0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.p1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.s0_2;

import java.util.List;

public final class Document extends j1_2
    implements M1_2 {
  static final Document DEFAULT_INSTANCE = new Document();
  private Document() {
    this.state_ = I0_2.w;
    this.title_ = "";
    this.codes_ = j1_2.t();
    this.items_ = j1_2.u();
    this.label_ = "";
    this.tags_ = j1_2.u();
    this.visible_ = true;
    // Runs after state_ is set, so both fields start with the same I0_2.w reference.
    this.initialState_ = this.state_;
  }
  private int bitField0_;
  private double score_;
  private int mode_;
  private I0_2 state_;
  private String title_;
  /**
   * Package-private so DocumentBuilder can swap in a mutable copy and write elements directly.
   */
  q1_2 items_;
  private p1_2 codes_;
  private Version version_;
  private Report report_;
  private String label_;
  private Header header_;
  private q1_2 tags_;
  private Layout layout_;
  private boolean visible_;
  private int format_;
  private Config config_;
  private s0_2 metadata_;
  private I0_2 initialState_;
  private Settings settings_;
  private Options options_;
  private ImageLoader stats_;
  private Info info_;
  private Batch batch_;

  // Answers the protobuf-lite runtime's requests, selected by the method ordinal.
  @Override
  protected final Object G(int i, Object obj, Object obj2) {
    // Ordinal i selects case i - 1. Case 0 reports the cached initialization byte, and cases 3 to
    // 5 give a new message, a new builder or the shared default.
    switch (i - 1) {
      case 0:
        return memoizedIsInitialized;
      case 2:
        return j1_2.x(
            DEFAULT_INSTANCE,
            "",
            new Object[] {"", "", LookupItemVerifier.INSTANCE, "", "", "", ModeVerifier.INSTANCE, "", "", "", "", "", "",
                "", EditPagerAdapter.class, "", "", EditPagerAdapter.class, "", "", "", "", "", "", "", "",
                ""});
      case 3:
        return new Document();
      case 4:
        return new DocumentBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        // Every unmatched ordinal lands here and overwrites the cached byte with 0 when obj is
        // null and 1 otherwise. Ordinal 2, for example, reaches case 1 and falls through to this
        // branch.
        byte b = (obj == null) ? (byte) 0 : (byte) 1;
        this.memoizedIsInitialized = b;
        return null;
    }
  }
  /**
   * Starts at 2, distinct from the 0 and 1 the default branch writes, until G is called with an
   * unmatched ordinal.
   */
  private byte memoizedIsInitialized = 2;

  static {j1_2.A(Document.class, DEFAULT_INSTANCE);
  }

  public final int getModeValue() {
    int i = this.mode_;
    int value = Mode.fromNumber(i);
    // A mapped value of 0 is reported as 1. So a mode_ whose mapping gives 0 reads as 1, while one
    // mapping to 3 reads as 3.
    return value == 0 ? 1 : value;
  }
  public final int getItemsCount() {
    return this.items_.size();
  }
  public final s0_2 getMetadata() {
    s0_2 metadata = this.metadata_;
    // Falls back to s0_2.I() when metadata was never set.
    return metadata == null ? s0_2.I() : metadata;
  }
  public final ImageLoader getStats() {
    ImageLoader imageLoader = this.stats_;
    return imageLoader == null ? ImageLoader.getDefaultInstance() : imageLoader;
  }
  public final Layout getLayout() {
    Layout layout = this.layout_;
    return layout == null ? Layout.getDefaultInstance() : layout;
  }
  public final Info getInfo() {
    Info info = this.info_;
    return info == null ? Info.getDefaultInstance() : info;
  }
  public final Config getConfig() {
    Config config = this.config_;
    return config == null ? Config.getDefaultInstance() : config;
  }
  public final Settings getSettings() {
    Settings settings = this.settings_;
    return settings == null ? Settings.getDefaultInstance() : settings;
  }
  public final Options getOptions() {
    Options options = this.options_;
    return options == null ? Options.getDefaultInstance() : options;
  }
  public final Version getVersion() {
    Version version = this.version_;
    return version == null ? Version.getDefaultInstance() : version;
  }
  public final Report getReport() {
    Report report = this.report_;
    return report == null ? Report.getDefaultInstance() : report;
  }
  public final I0_2 getState() {
    return this.state_;
  }
  public final String getTitle() { return this.title_; }
  public final List getItemsList() {
    // Returns the stored list object itself rather than a copy.
    return this.items_;
  }
  public final boolean hasLabel() {
    // Presence bits in bitField0_, one set bit per field: header 32, layout 64, config 128,
    // settings 256, batch 512, info 1024, options 2048, label 4096 and stats 8192.
    return (this.bitField0_ & 4096) != 0;
  }
  public final boolean hasHeader() {
    return (this.bitField0_ & 32) != 0;
  }
  public final boolean hasStats() {
    return (this.bitField0_ & 8192) != 0;
  }
  public final boolean hasLayout() {
    return (this.bitField0_ & 64) != 0;
  }
  public final boolean hasOptions() {
    return (this.bitField0_ & 2048) != 0;
  }
  public final boolean hasConfig() {
    return (this.bitField0_ & 128) != 0;
  }
  public final boolean hasSettings() {
    return (this.bitField0_ & 256) != 0;
  }
  public final boolean hasInfo() {
    return (this.bitField0_ & 1024) != 0;
  }
  public final boolean hasBatch() {
    return (this.bitField0_ & 512) != 0;
  }
  public final int getFormatValue() {
    int i = this.format_;
    int value = LookupItem.fromNumber(i);
    // Follows the same rule as getModeValue but maps through LookupItem.fromNumber, so a result of
    // 0 becomes 1.
    return value == 0 ? 1 : value;
  }
}
