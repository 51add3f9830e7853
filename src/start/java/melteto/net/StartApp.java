/*
 * Starts MainActivity under Robolectric with native graphics and waits until its web view holds a
 * finished home page. It then prints the action bar title, every visible text view and the text
 * lines of that page, and writes a PNG of the whole window. homePage and visible are static
 * helpers that the other tests reuse: one reads the last HTML handed to the web view, the other
 * drops that HTML's comments. The server has to be running before the activity is set up, so that
 * the first load has something to fetch.
 */
package melteto.net;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import melteto.stub.ApiServer;

/**
 * The README's start command: launches MainActivity as the launcher does, against the stand-in
 * server, lets the home screen load, prints what it shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before setup so that the request the activity makes while starting reaches a
        // live server.
        ApiServer server = AppRunner.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // The final HTML reaches the web view asynchronously, so this polls homePage, which stays
        // null while only the loading text has been loaded.
        AppRunner.waitUntil("the home page is loaded", () -> homePage(webView) != null);

        StringBuilder out = new StringBuilder("\n===== Melteto: the screen =====\n");
        out.append("Action bar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        // Walks the whole decor view tree, so text in the action bar, panels and any other visible
        // TextView ends up in the report.
        visibleTexts(activity.getWindow().getDecorView(), out);
        out.append("----- The page the WebView loaded -----\n");
        // Comments are stripped first so hidden markup is not printed. Tags become newlines rather
        // than being deleted, so text from separate elements lands on separate lines. For example,
        // "<p>a</p><p>b</p>" splits into "a" and "b" plus blank pieces, which the check below
        // skips.
        for (String line : visible(homePage(webView)).replaceAll("<[^>]*>", "\n").split("\n")) {
            if (!line.trim().isEmpty()) {
                out.append(line.trim()).append('\n');
            }
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so this relies on setup() having measured the
        // window; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output folder comes from the melteto.target system property and falls back to a
        // relative "target" folder.
        File png = new File(System.getProperty("melteto.target", "target"), "melteto-home.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.append("===== Screen saved to ").append(png.getAbsolutePath()).append(" =====\n");
        System.out.println(out);
        server.stop();
    }

    /** The front page once it is filled (or an error page), null while loading. */
    static String homePage(WebView webView) {
        // Reads what the shadow recorded for the most recent loadDataWithBaseURL call; it is null
        // before any such call.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        // A page that still contains the loading text counts as not loaded. Callers can therefore
        // poll until either the real page or an error page arrives.
        return (load == null || load.data.contains("Ladataan...")) ? null : load.data;
    }

    /** What a reader sees of the page: comments are left out. */
    static String visible(String page) {
        // (?s) lets the dot match newlines, so comments spanning several lines are removed too.
        // The lazy .*? stops at the first closing marker, so "a<!--x-->b<!--y-->c" becomes "abc"
        // and the text between the two comments is kept.
        return page.replaceAll("(?s)<!--.*?-->", "");
    }

    private static void visibleTexts(View view, StringBuilder out) {
        // isShown is false if the view or any ancestor is not visible, so a hidden parent prunes
        // its whole subtree here.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("Text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
