/*
 * Checks the app's source against the resources it names. The first test scans the source text
 * under src/main/java for casts of findViewById(R.id.x) results. It then inflates every layout
 * under src/main/res/layout and, wherever a cast id occurs in a layout, asserts that the view is
 * an instance of the cast class, which classOf resolves. The second test asserts that literal
 * resource ids written in the code resolve to the expected entry names. The third checks that
 * UiHelper.imageRequestBuilder carries the placeholder and error drawables.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import coil3.Image;
import coil3.Image_androidKt;
import coil3.request.ImageRequest;

/** The resources the code names: layouts with the views it casts, and the numeric ids written in the code. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Group 1 captures the capitalised cast type and group 2 the id name, with an optional
     * receiver chain before findViewById. For example, "(TextView) v.findViewById(R.id.title)"
     * yields TextView and title.
     */
    private static final Pattern CAST = Pattern.compile("\\(\\s*([A-Z][A-Za-z0-9_.]*)\\s*\\)\\s*(?:[a-zA-Z_.()]*\\.)?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");
    /**
     * The packages are tried in order. The empty prefix comes last, for names that are already
     * fully qualified from an import.
     */
    private static final String[] PACKAGES = {"android.widget.", "android.view.", "android.webkit.", "nl.brivilio.receptenmaker.",
            "androidx.viewpager.widget.", "androidx.swiperefreshlayout.widget.", "androidx.compose.ui.platform.", ""};

    @Test
    public void everyLayoutInflatesWithTheViewsOfTheTypesTheCodeCasts() throws Exception {
        // Layouts are inflated in the app theme, because theme attributes they reference would not
        // resolve in a bare context.
        Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);
        List<String[]> casts = new ArrayList<>();
        try (Stream<Path> sources = Files.walk(Paths.get("src/main/java"))) {
            for (Path source : (Iterable<Path>) sources.filter(Files::isRegularFile)::iterator) {
                String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
                Matcher m = CAST.matcher(text);
                while (m.find()) {
                    // If the file imports the cast type, its fully qualified name is used;
                    // otherwise the simple name is left for classOf to resolve.
                    Matcher imported = Pattern.compile("import ([\\w.]+\\." + m.group(1) + ");").matcher(text);
                    casts.add(new String[]{imported.find() ? imported.group(1) : m.group(1), m.group(2)});
                }
            }
        }
        int checked = 0;
        for (File file : new File("src/main/res/layout").listFiles()) {
            String name = file.getName().replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            // Inflates into a FrameLayout parent with attachToRoot true, which layouts with a
            // merge root require.
            View root = LayoutInflater.from(context).inflate(id, new FrameLayout(context), true);
            for (String[] cast : casts) {
                View view = root.findViewById(context.getResources().getIdentifier(cast[1], "id", context.getPackageName()));
                // Ids that a layout does not contain are skipped. The same cast is checked in
                // every layout that does contain the id.
                if (view == null) continue;
                assertTrue(name + ": " + cast[1] + " is no " + cast[0], classOf(cast[0]).isInstance(view));
                checked++;
            }
        }
        // Requires more than 100 checks, so a scan that matched almost nothing cannot pass.
        assertTrue(checked > 100);
    }

    private static Class<?> classOf(String simpleName) {
        for (String p : PACKAGES) {
            try {
                // Replacing "View." with "View$" turns a nested class written as Outer.Inner,
                // where the outer name ends in View, into the binary name Class.forName needs.
                return Class.forName(p + simpleName.replace("View.", "View$"));
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new AssertionError("unknown view class " + simpleName);
    }

    @Test
    public void numericIdsInTheCodeResolveToTheirResources() {
        Resources res = ApplicationProvider.getApplicationContext().getResources();
        // Literal ids appear in the code both in hex and in decimal. Each must still name the
        // resource the code expects after resources change.
        assertEquals("wordtgeladen150", res.getResourceEntryName(0x7f07009a));
        assertEquals("geenafbeelding198", res.getResourceEntryName(2131165294));
        assertEquals("fototoevoegen150", res.getResourceEntryName(2131165291));
        assertEquals("ic_notification", res.getResourceEntryName(2131165305));
        assertEquals("ic_launcher", res.getResourceEntryName(2131558400));
        assertEquals("ringinghigh", res.getResourceEntryName(2131623936));
        assertEquals("activity_webview", res.getResourceEntryName(2131492955));
        assertEquals("header_line", res.getResourceEntryName(2131296494));
        assertEquals("detail_divider", res.getResourceEntryName(2131296620));
        // Only checks that a drawable loads for this id; its name is not compared.
        assertNotNull(res.getDrawable(2131165338, null));
    }

    @Test
    public void imageRequestBuilderCarriesThePlaceholderAndErrorDrawables() {
        Context context = ApplicationProvider.getApplicationContext();
        // Any data value serves here, since only the placeholder and error images are compared.
        ImageRequest request = UiHelper.imageRequestBuilder(context, R.drawable.placeholder, R.drawable.no_image).data("x").build();
        // The two Images come from separate getDrawable calls, so they are compared by rendered
        // pixels with sameAs rather than by identity.
        assertTrue(bitmapOf(request.placeholder()).sameAs(bitmapOf(Image_androidKt.asImage(context.getDrawable(R.drawable.placeholder)))));
        assertTrue(bitmapOf(request.error()).sameAs(bitmapOf(Image_androidKt.asImage(context.getDrawable(R.drawable.no_image)))));
    }

    private static Bitmap bitmapOf(Image image) {
        // Both sides are rendered at the same 16x16 size, because sameAs only matches bitmaps of
        // equal size.
        return Image_androidKt.toBitmap(image, 16, 16);
    }
}
