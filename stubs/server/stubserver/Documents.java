// Stand-in server's document work: recipe PDFs made with PDFBox (getRecipePDF) and reading schema.org Recipe data from a posted page (parseContentsFromSite, with jsoup).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Documents {

    private Documents() {
    }

    // ---- PDF (PDFBox): A4 pages in Helvetica, the head photo under the title when asked for ----

    static byte[] pdf(String title, List<String> lines, byte[] photo) {
        PDType1Font font = PDType1Font.HELVETICA;
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            while (line.length() > 90) {
                int cut = line.lastIndexOf(' ', 90);
                cut = cut <= 0 ? 90 : cut;
                wrapped.add(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            wrapped.add(line);
        }
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream cs = null;
            float y = 0;
            for (int i = -1; i < wrapped.size(); i++) {
                if (cs == null || y < 50) {
                    if (cs != null) {
                        cs.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = 790;
                }
                if (i < 0) {
                    text(cs, font, 16, y, title);
                    y -= 24;
                    if (photo != null) {
                        PDImageXObject image = JPEGFactory.createFromByteArray(doc, photo);
                        float h = 200f * image.getHeight() / image.getWidth();
                        cs.drawImage(image, 50, y - h, 200, h);
                        y -= h + 14;
                    }
                } else {
                    text(cs, font, 11, y, wrapped.get(i));
                    y -= 14;
                }
            }
            cs.close();
            doc.getDocumentInformation().setTitle(title);
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One line at the left margin; characters Helvetica's WinAnsi encoding lacks become '?'. */
    private static void text(PDPageContentStream cs, PDType1Font font, float size, float y, String s) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                sb.append(c);
            } catch (IllegalArgumentException e) {
                sb.append('?');
            }
        }
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(50, y);
        cs.showText(sb.toString());
        cs.endText();
    }

    /** Text of the app's HTML-formatted fields: line breaks kept, tags dropped, entities decoded. */
    static String plain(String html) {
        String s = html.replaceAll("(?i)<br\\s*/?>|</p>|</li>|</div>|</h\\d>", "\n").replaceAll("<[^>]*>", "");
        Matcher m = Pattern.compile("&#(\\d+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&").replaceAll("[ \t]+\n", "\n").trim();
    }

    // ---- schema.org Recipe in a page: JSON-LD first, then microdata ----

    /** The Recipe object the page carries, or null. */
    static JSONObject findRecipe(String html) {
        Document page = Jsoup.parse(html);
        for (Element script : page.select("script[type=application/ld+json]")) {
            try {
                JSONObject found = recipeIn(new JSONTokener(script.data().trim()).nextValue());
                if (found != null) {
                    return found;
                }
            } catch (JSONException e) {
                // a broken block: try the next one
            }
        }
        return microdata(page);
    }

    private static JSONObject recipeIn(Object node) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = recipeIn(((JSONArray) node).get(i));
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Object type = o.opt("@type");
            if ("Recipe".equals(type) || type instanceof JSONArray && type.toString().contains("\"Recipe\"")) {
                return o;
            }
            return recipeIn(o.opt("@graph"));
        }
        return null;
    }

    /** itemprop values inside the itemscope of type schema.org/Recipe, collected into the JSON-LD shape. */
    private static JSONObject microdata(Document page) {
        Element scope = page.selectFirst("[itemtype*=schema.org/Recipe]");
        if (scope == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        try {
            for (Element e : scope.select("[itemprop]")) {
                String value = e.hasAttr("content") ? e.attr("content") : e.hasAttr("src") ? e.attr("src")
                        : e.hasAttr("href") ? e.attr("href") : plain(e.html());
                String prop = e.attr("itemprop");
                if (prop.equals("recipeIngredient") || prop.equals("ingredients") || prop.equals("recipeInstructions")) {
                    o.accumulate(prop, value);
                } else if (!o.has(prop)) {
                    o.put(prop, value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return o.has("name") ? o : null;
    }

    /** Plain text of a name, an ingredient list or the instructions (strings, HowToStep, HowToSection). */
    static String text(Object v) {
        if (v instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                String t = text(((JSONArray) v).opt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(t);
                }
            }
            return sb.toString();
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            return o.has("itemListElement") ? text(o.opt("itemListElement")) : text(o.has("text") ? o.opt("text") : o.opt("name"));
        }
        return v == null ? "" : plain(v.toString());
    }

    /** The first number in recipeYield ("4 personen" gives "4"), or "". */
    static String yield(Object v) {
        Matcher m = Pattern.compile("\\d+").matcher(v instanceof JSONArray ? String.valueOf(((JSONArray) v).opt(0)) : String.valueOf(v));
        return v != null && m.find() ? m.group() : "";
    }

    /** Minutes of an ISO 8601 duration such as PT1H15M, or "" when there is none. */
    static String minutes(Object v) {
        Matcher m = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?").matcher(v == null ? "" : v.toString());
        if (!m.find() || m.group().length() <= 2) {
            return "";
        }
        return String.valueOf(StandInServer.parse(m.group(1)) * 1440 + StandInServer.parse(m.group(2)) * 60 + StandInServer.parse(m.group(3)));
    }

    /** The image URL (string, list or ImageObject) made absolute against the page's address, or null. */
    static String image(Object v, String site) {
        if (v instanceof JSONArray) {
            v = ((JSONArray) v).opt(0);
        }
        if (v instanceof JSONObject) {
            v = ((JSONObject) v).opt("url");
        }
        if (!(v instanceof String) || ((String) v).isEmpty()) {
            return null;
        }
        try {
            return URI.create(site).resolve((String) v).toString();
        } catch (IllegalArgumentException e) {
            return (String) v;
        }
    }
}
