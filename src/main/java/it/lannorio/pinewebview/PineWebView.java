/*
 * Extends WebView so navigation follows its own rules: mail links become email intents, and
 * non-web schemes, YouTube and store links go to other apps. When an OkHttpClient is set, web
 * pages are fetched in the background by FetchArticle, scanned for AMP or mobile alternates, and
 * then loaded. Construction calls initClients, which installs a PineWebViewClient that reports
 * back to this view as both its listener and its URL loader, plus a PineWebChromeClient. Page
 * events arriving through those clients are fanned out to every registered PineWebViewInterface.
 * The progress bar and banner setters only affect clients built afterwards, so resetClients must
 * follow them.
 */
package it.lannorio.pinewebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.ccil.cowan.tagsoup.Parser;

/**
 * The PineWebView is an implementation of Android Webview class and support:
 *
 * -Open some links in different activities
 * -Redirect some links to browser
 * -Update a collection of PineWebViewInterface
 */
public class PineWebView extends WebView implements PineWebViewInterface, UrlLoadingInterface{
    /**
     * Last title received, passed to FetchArticle as its second argument.
     */
    public String title;
    public PineWebViewClient webViewClient;
    public ProgressBar wvpb;
    /**
     * View id of a banner that the progress bar is placed above, where -1 means none. Until
     * setBannerId is called it holds the int default 0.
     */
    public int bannerId;
    public Context context;
    /**
     * When null, http and https pages are left for the WebView to load itself.
     */
    public OkHttpClient httpClient;
    public PineWebChromeClient chromeClient;
    public ProgressBar linearProgressBar;
    /**
     * Receivers of page events. addListener keeps each one at most once.
     */
    public ArrayList<PineWebViewInterface> listeners = new ArrayList<>();

    /**Builds an intent to send an email message to a recipient
     * @param recipient
     * @param subject
     * @param message
     * @param copyTo
     * @return intent
     */
    public static Intent buildEmailIntent(String recipient, String subject, String message, String copyTo){
        // The CC extra is written as null when copyTo is null. The message/rfc822 type directs the
        // send intent to email handlers.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, copyTo != null ? new String[]{copyTo} : null);
        intent.setType("message/rfc822");
        return intent;
    }

    /**Safety method to get byte[] data from a InputStream
     * @param inputStream
     * @return byte[]
     *
     * @throws IOException
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        // Copies in 8192-byte chunks until read returns -1, so it blocks until end of stream. The
        // stream is left open for the caller to close, and an empty stream gives a zero-length
        // array.
        byte[] buffer = new byte[8192];
        int n;
        ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
        output.reset();

        while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**Decides how a url is loaded.
     *
     * Handles some special cases like email, youtube, different apps that view url
     * and redirection to market.
     *
     * Other http pages are fetched with FetchArticle when an http client is set.
     *
     * @param view
     * @param url
     * @return boolean
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checks run in order and the first match wins. Returning true means the WebView does not
        // load the url itself.
        Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        if("file".equals(scheme)){
            // file urls are loaded by the WebView directly; configureSettings enables file access.
            return false;
        }
        else if("mailto".equals(scheme)){
            // MailTo splits the mailto url into recipient, subject, body and cc, which become an
            // ACTION_SEND email intent.
            MailTo mt = MailTo.parse(url);
            String to = mt.getTo();
            String s = mt.getSubject();
            String body = mt.getBody();
            String cc = mt.getCc();
            Intent intent = buildEmailIntent(to, s, body, cc);
            context.startActivity(intent);
            return true;
        }
        else if(!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))){
            // Any scheme other than http or https is handed to whatever app handles it. If none
            // exists a toast is shown, and the load is still consumed.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            final Uri data = Uri.parse(url);
            intent.setData(data);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Error loading url " + url, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if(uri.getHost()!=null && uri.getHost().contains("youtube.com")) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            final Uri data = Uri.parse(url);
            intent.setData(data);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Error loading url " + url, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if(url.startsWith("http://market.android.com/details?")||url.startsWith("https://market.android.com/details?")
                ||url.startsWith("http://play.google.com/store/apps/details?")||url.startsWith("https://play.google.com/store/apps/details?")){
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + url.substring(url.indexOf("details?")))));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return true;
        }
        else if(httpClient!=null){
            // The tag marks which url this view is waiting for. FetchArticle.onPostExecute
            // compares against it to drop results of navigations that were replaced since.
            view.setTag(url);
            // Passes along the last known title. The download runs off the main thread, and the
            // page is only loaded later in onPostExecute.
            new FetchArticle(view, httpClient).execute(url, title);
            return true;
        }
        return false;
    }

    @Override
    public void onTitleReceived(String title) {
        // Keeps the title so later FetchArticle runs receive it, then forwards it to every
        // listener.
        this.title = title;
        if(listeners!=null)
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onTitleReceived(title);
            }
    }

    public void addListener(PineWebViewInterface pwvi) {
       if(!listeners.contains(pwvi)) listeners.add(pwvi);
    }

    /**
     * The constructors do not call this, so the host must call it itself. It enables JavaScript,
     * DOM storage, pinch zoom without on-screen controls, and file access, and it blocks
     * script-opened windows.
     */
    public void configureSettings() {
        WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true); //If this value is set to false, the zoom mechanism in the WebView will not work and the zoom values set in setInitialScale(int), setDefaultZoom(ZoomDensity) and getMinimumFontSize() will be ignored.
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(true);
        setHorizontalScrollBarEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        requestLayout();
    }

    /**
     * Draws the WebView, ignoring NullPointerExceptions thrown while drawing
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        try{
            super.draw(canvas);
        }
        catch(NullPointerException e){
            // ignored
        }
    }

    /**
     * Runs from both constructors, while wvpb and linearProgressBar are still null and bannerId is
     * 0, so the clients start without progress bars. The view registers itself on the
     * WebViewClient as listener and URL loader, which is how page events and URL decisions come
     * back here.
     */
    public final void initClients(){
        webViewClient = new PineWebViewClient(wvpb, linearProgressBar);
        this.setWebViewClient(webViewClient);
        webViewClient.addListener(this);
        webViewClient.setUrlLoader(this);
        chromeClient = new PineWebChromeClient(wvpb, bannerId, linearProgressBar);
        this.setWebChromeClient(chromeClient);
    }


    /**
     * Downloads a page with OkHttp and looks in it for an alternate AMP or mobile link. Back on
     * the main thread it loads either that link or the downloaded bytes into the WebView. execute
     * takes the url and then the title.
     */
    public class FetchArticle extends AsyncTask<String, Void, FetchArticle.Result> {
        public String url;
        public final WebView webView;
        public final OkHttpClient httpClient;

        /**
         * Outcome of a fetch: either just a url to load (data null), or the downloaded bytes with
         * their charset and mime type.
         */
        public class Result{
            public String url;
            public byte[] data;
            public Charset charset;
            public String mimeType;
            public String title;

            public Result(String url, byte[] data, Charset charset, String mimeType, String title){

                this.url = url;
                this.data = data;
                this.charset = charset;
                this.mimeType = mimeType;
                this.title = title;
            }
        }

        public FetchArticle(WebView webView, OkHttpClient httpClient){
            this.webView = webView;
            this.httpClient = httpClient;
        }

        @Override
        public Result doInBackground(String... s) {
            // Stored in the field so onPostExecute can compare it with the view's tag.
            url = s[0];
            Request request = new Request.Builder().url(url).build();
            byte[] data = null;
            Response resp = null;
            String ct = null;
            Charset charset = null;
            final HashMap<String, String> refs = new HashMap<>();

            Log.d("PINEWEBVIEW", "FetchArticle requesting url " + url);

            try {
                // The call runs synchronously, which doInBackground permits because it is off the
                // main thread.
                resp = httpClient.newCall(request).execute();
                if(resp.isSuccessful()) {
                    MediaType contentType = resp.body().contentType();
                    // Without a Content-Type header, ct and charset both stay null, which later
                    // makes onPostExecute fall back to loadUrl.
                    if(contentType != null) {
                        ct = contentType.toString();
                        charset = contentType.charset();
                    }

                    // The whole body is buffered so it can be parsed here and also handed to the
                    // WebView.
                    data = readStream(resp.body().byteStream());
                    // TagSoup turns possibly malformed HTML into SAX events. Only startElement
                    // below does any work.
                    Parser parser = new Parser();
                    parser.setContentHandler(new ContentHandler() {
                        @Override
                        public void setDocumentLocator(Locator locator) {

                        }

                        @Override
                        public void startDocument() throws SAXException {

                        }

                        @Override
                        public void endDocument() throws SAXException {

                        }

                        @Override
                        public void startPrefixMapping(String prefix, String uri) throws SAXException {

                        }

                        @Override
                        public void endPrefixMapping(String prefix) throws SAXException {

                        }

                        @Override
                        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
                            // Only link elements matter. The element name is compared
                            // case-insensitively, but attribute names must match exactly in lower
                            // case.
                            if ("link".equals(qName.toLowerCase())) {
                                String rel = null;
                                String href = null;
                                String media = null;
                                for (int ii = 0; ii < atts.getLength(); ++ii) {
                                    if ("rel".equals(atts.getQName(ii))) rel = atts.getValue(ii);
                                    if ("href".equals(atts.getQName(ii))) href = atts.getValue(ii);
                                    if ("media".equals(atts.getQName(ii))) media = atts.getValue(ii);
                                }
                                // Later matching links overwrite earlier ones, so for each key the
                                // last qualifying link in the page wins.
                                if ("amphtml".equals(rel) && href != null) {
                                    refs.put("amphtml", href);
                                }
                                if ("alternate".equals(rel) && href != null) {
                                    // media "handheld" goes under its own key. Any media query
                                    // containing max-width, for example "only screen and
                                    // (max-width: 640px)", goes under "media".
                                    if ("handheld".equals(media)) refs.put("handheld", href);
                                    else if (media != null && media.contains("max-width"))
                                        refs.put("media", href);
                                }
                            }
                        }

                        @Override
                        public void endElement(String s, String s1, String s2) throws SAXException {

                        }

                        @Override
                        public void characters(char[] ch, int start, int length) throws SAXException {

                        }

                        @Override
                        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
                        }

                        @Override
                        public void processingInstruction(String target, String data) throws SAXException {

                        }

                        @Override
                        public void skippedEntity(String name) throws SAXException {

                        }
                    });
                    parser.parse(new InputSource(new ByteArrayInputStream(data)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXNotRecognizedException e) {
                e.printStackTrace();
            } catch (SAXNotSupportedException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            // Closing the body releases the connection, including after an unsuccessful response.
            if(resp!=null){
                ResponseBody responseBody = resp.body();
                if(responseBody!=null) responseBody.close();
            }
            // Priority is amphtml, then handheld, then media. A found link yields a url-only
            // Result, so the alternate page is loaded instead of the fetched bytes.
            if(refs.containsKey("amphtml"))
                return new Result(refs.get("amphtml"), null, null, null, null);
            if(refs.containsKey("handheld"))
                return new Result(refs.get("handheld"), null, null, null, null);
            if(refs.containsKey("media"))
                return new Result(refs.get("media"), null, null, null, null);

            // When no alternate is found, the page itself is returned with its charset, mime type
            // and the passed-in title. data is null if the request failed.
            return new Result(url, data, charset, ct, s[1]);
        }

        @Override
        public void onPostExecute(Result content) {
            // Reference comparison: the result is applied only if the tag is still the same String
            // object set before execute. A newer navigation replaces the tag, and the stale result
            // is ignored.
            if(webView!=null&&webView.getTag()==url){
                // Null data covers both an alternate link and a failed download. In either case
                // the WebView loads the url itself.
                if(content.data==null){
                    Log.d("PINEWEBVIEW", "FetchArticle load url " + content.url);
                    webView.loadUrl(content.url);
                }
                else{
                    Log.d("PINEWEBVIEW", "FetchArticle mime type " + content.mimeType);
                    if(content.charset!=null) {
                        Log.d("PINEWEBVIEW", "FetchArticle data encoding " + content.charset + " name:" + content.charset.name());
                        try {
                            // Decodes the bytes with the response charset and loads them with the
                            // page url as base and history url, so relative links resolve against
                            // the original page.
                            webView.loadDataWithBaseURL(content.url, new String(content.data, content.charset), content.mimeType, content.charset.name(), content.url);
                        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                            webView.loadDataWithBaseURL(content.url, content.data.toString(), content.mimeType, content.charset.name().toLowerCase(), content.url);
                            e.printStackTrace();
                        }
                    }
                    else webView.loadUrl(content.url);
                }
            }
        }
    }

    /**
     * Both constructors store the context, which is used for starting activities and showing
     * toasts, and then install the clients.
     */
    public PineWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initClients();
    }

    public PineWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initClients();
    }

    /**
     * Reached from the chrome client once resetClients has registered this view, and forwarded to
     * every listener.
     */
    @Override
    public void onProgressChanged(int newProgress) {
        if(listeners!=null&&listeners.size()>0)
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onProgressChanged(newProgress);
            }
    }

    @Override
    public void onPageStarted(String url) {
        if(listeners!=null&&listeners.size()>0)
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onPageStarted(url);
            }
    }

    @Override
    public void onPageFinished(String url) {
        if(listeners!=null&&listeners.size()>0)
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onPageFinished(url);
            }
    }

    @Override
    public void onReceivedError(String description) {
        if(listeners!=null&&listeners.size()>0)
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onReceivedError(description);
            }
    }

    /**
     * Rebuilds both clients from the current wvpb, bannerId and linearProgressBar, so call it
     * after the setters. Unlike initClients, it also makes this view the chrome client's listener,
     * so titles and progress reach onTitleReceived and onProgressChanged.
     */
    public void resetClients() {
        webViewClient = new PineWebViewClient(wvpb, linearProgressBar);
        this.setWebViewClient(webViewClient);
        webViewClient.addListener(this);
        webViewClient.setUrlLoader(this);
        chromeClient = new PineWebChromeClient(wvpb, bannerId, linearProgressBar);
        this.setWebChromeClient(chromeClient);
        this.chromeClient.setListener(this);
    }

    /**
     * Only stored here; the clients use the new bar after resetClients.
     */
    public void setWvpb(ProgressBar wvpb) {
        this.wvpb = wvpb;
    }

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * true switches to a hardware layer and false to a software layer; either replaces the view's
     * current layer type.
     */
    public void setHwAccel(boolean status){
        if(status)
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setLinearProgressBar(ProgressBar linearProgressBar) {
        this.linearProgressBar = linearProgressBar;
    }
}
