/*
 * Shows one license in a dialog. showLicense takes a map with a "title" and either an inline
 * "license" string or a raw resource id, which loadLicenseText reads through readAllLines. It then
 * substitutes the text into the license_item.html asset template and renders that in the dialog's
 * WebView. The created dialog is kept in a field so that onClick can dismiss it when the close
 * button is tapped.
 */
package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class LicenseDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private View view;

    public LicenseDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads all remaining lines of the reader, each followed by the line separator.
     */
    private String readAllLines(BufferedReader file) throws IOException {
        // Every line, including the last, gets the system separator appended, so a file without a
        // final newline still ends with one, and "\r\n" endings come out as that separator.
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = file.readLine()) != null) {
            out.append(line);
            out.append(System.getProperty("line.separator"));
        }
        return out.toString();
    }

    // loads a raw resource as a String
    protected String loadLicenseText(Context c, int resourceid) {
        BufferedReader r = null;
        try {
            Resources resources = c.getResources();
            InputStream is;
            is = resources.openRawResource(resourceid);
            // Having it null will cause an exception here
            if (is == null)
                throw new IOException("Error opening license file.");

            r = new BufferedReader(new InputStreamReader(is));
            return readAllLines(r);
        } catch (IOException e) {
            // Read failures surface as an unchecked IllegalStateException, so callers need no
            // throws clause; errors while closing the reader are ignored in finally.
            throw new IllegalStateException(e);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Displays the license text over the current view.
     */
    @SuppressWarnings("unchecked")
    protected void showLicense(HashMap item) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.license_item, null);
        view.findViewById(R.id.closeButton).setOnClickListener(this);

        // Get the title of the item
        String title = (String) item.get("title");

        // Load the license text
        String licenseText = null;
        // An inline "license" string takes precedence over "licenseRawResourceId" when a map has
        // both.
        if (item.containsKey("license")) {
            licenseText = (String) item.get("license");
        } else if (item.containsKey("licenseRawResourceId")) {
            licenseText = loadLicenseText(activity, (Integer) item.get("licenseRawResourceId"));
        }

        // Set the title
        TextView titleView = (TextView) view.findViewById(R.id.licenseTitle);
        titleView.setText(title);

        // Load the html template
        String html = null;
        AssetManager am = activity.getAssets();
        InputStream inputStream;
        try {
            inputStream = am.open("license_item.html");
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Copies the asset one byte at a time; buf.toString() then decodes the bytes with the
            // platform default charset, which is UTF-8 on Android.
            for (int result = bis.read(); result != -1; result = bis.read()) {
                buf.write((byte) result);
            }
            bis.close();
            html = buf.toString();

            // Replace the template data
            html = html.replace("{licenseText}", licenseText);

            // Load the html into the dialog's webview
            WebView webView = (WebView) view.findViewById(R.id.licenseContents);
            webView.loadDataWithBaseURL("", html, "text/html", Xml.Encoding.UTF_8.toString(), "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.show();
        // Storing the dialog is what lets onClick dismiss it from the close button wired above.
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeButton) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
