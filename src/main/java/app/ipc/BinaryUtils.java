/*
 * Static helpers for several unrelated jobs: byte, hex and unsigned-integer conversion, URI
 * resolution and normalization, reading HTTP client parameters, system-property and device checks,
 * screen and cache-file utilities, HTTP POST calls, RxJava error routing, and parsing
 * view-tracking event definitions from JSON. Many methods stand alone. The event path runs
 * buildEventFromJson, which calls buildProperty, buildRelatedEvent and isVersionMatch. View lookup
 * runs findMatchingViews, which calls findVisualTarget or collectMatchingViews. Shared state is
 * three static fields, filled lazily or by initFlingMethod, and initFlingMethod must run before
 * setFlingEffect can succeed. The require and check helpers throw IllegalArgumentException and
 * guard the URI and HttpParams helpers.
 */
package app.ipc;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.nfc.FormatException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.OverScroller;

import com.obtaren.ui.WindowUIHelper;
import com.obtaren.utils.ANSLog;
import com.obtaren.utils.ObtarenUtil;
import com.obtaren.utils.CommonUtils;
import com.obtaren.utils.ExceptionUtil;
import com.evmerel.account.base.common.SystemIMEIUtils;
import com.bumptech.glide.load.ImageHeaderParser;

import app.view.tracking.ClassPropertyBinding;
import app.view.tracking.ClickEvent;
import app.view.tracking.EventNode;
import app.view.tracking.EventPath;
import app.view.tracking.EventPath.PathEntry;
import app.view.tracking.HybridEvent;
import app.view.tracking.PageEvent;
import app.view.tracking.ReflectSpec;
import app.view.tracking.TextPropertyBinding;
import app.view.tracking.ValueMatcher;
import app.view.tracking.ViewEventArg;
import app.view.tracking.ViewListener;
import app.view.tracking.ViewTreeTracker;
import app.view.tracking.ViewValueMatcher;
import app.view.tracking.VisualEvent;
import app.view.tracking.VisualEvent.RelatedEvent;
import app.view.tracking.VisualPathMatcher;
import app.view.tracking.VisualPathMatcher.PathStack;
import app.view.tracking.VisualPathMatcher.PathStep;
import app.card.animation.AppLog;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import app.bluetooth.ble.FirestoreRestClient;
import app.core.ByteOrder2;
import app.core.DebugLog;
import app.core.ErrorInfo;
import app.core.LongIntPair;
import app.store2.RequestParams;
import app.store.cache.CacheFileFilter;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import rx.Observer;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.CompositeException;
import rx.exceptions.OnErrorFailedException;
import rx.exceptions.OnErrorNotImplementedException;
import rx.exceptions.OnErrorThrowable;
import rx.plugins.RxJavaPlugins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; every member is static and is called as BinaryUtils.method. The three
 * public static fields are the only data shared between calls.
 */
public class BinaryUtils {
    /**
     * Set only by initFlingMethod and read by setFlingEffect. While it is null, setFlingEffect
     * returns false without trying reflection.
     */
    public static Method flingEffectMethod;
    /**
     * Filled lazily by getProcessName. A null or empty value makes the next call repeat the
     * lookup.
     */
    public static String cachedProcessName;
    /**
     * Filled lazily by isVersionMatch from the app's version name. It is refilled whenever it is
     * still null or empty.
     */
    public static String cachedVersionName;

    /**
     * byte[] to UTF-8 string, cut at the first zero byte
     *
     * @param bytes
     * @return
     */
    public static String bytesToString(byte[] bytes) {
        // Returns before scanning, so a zero-length array gives "" directly. A null array throws
        // NullPointerException here.
        if (bytes.length == 0) {
            return "";
        }

        // Drops everything from the first zero byte on. For example {0x41, 0x42, 0x00, 0x43}
        // becomes {0x41, 0x42} and decodes to "AB". copyOfRange builds a new array, so the
        // caller's array is not modified.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                bytes = Arrays.copyOfRange(bytes, 0, i);
                break;
            }
        }

        // UTF-8 is a charset every Java platform must support, so the default-charset fallback
        // runs only if the lookup fails anyway; the failure is logged first.
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logErrorCaller("[UTIL]", "DataConvert", DebugLog.LogKind.M, e.getMessage());
            return new String(bytes, Charset.defaultCharset());
        }
    }

    /**
     * Resolves a URI reference against a base URI.
     *
     * @param base
     *            the base URI
     * @param reference
     *            the URI reference
     * @return the resulting URI
     */
    public static URI resolveUri(final URI base, final URI reference) {
        // Both arguments are checked before any work, so a null base or reference throws
        // IllegalArgumentException naming the argument.
        requireNonNullArg(base, "Base URI");
        requireNonNullArg(reference, "Reference URI");
        final String referenceStr = reference.toString();
        if (referenceStr.startsWith("?")) {
            String baseUri = base.toString();
            int i = baseUri.indexOf('?');
            String baseUriWithoutQuery = i > -1 ? baseUri.substring(0,i) : baseUri;
            return URI.create(baseUriWithoutQuery + reference.toString());
        }
        final boolean emptyReference = referenceStr.length() == 0;
        final URI resolved = base.resolve(emptyReference ? URI.create("#") : reference);
        final URI result;
        if (emptyReference) {
            // strip the fragment added by resolving against "#"
            final String resolvedStr = resolved.toString();
            result = URI.create(resolvedStr.substring(0, resolvedStr.indexOf('#')));
        } else {
            result = resolved;
        }

        // Opaque results such as "mailto:x" and results without an authority are returned
        // unchanged, without dot-segment removal or lowercasing.
        if (result.isOpaque()) {
            return result;
        }
        if (result.getAuthority() == null) {
            return result;
        }
        // Only URIs with an authority get here. A relative result throws IllegalArgumentException
        // with the message about the base.
        checkArgument(result.isAbsolute(), "Base URI must be absolute");

        // Removes dot segments with a stack. "/a/./b/../c" splits into "", "a", ".", "b", "..",
        // "c"; empty and "." pieces are skipped and ".." pops "b", leaving "/a/c". A ".." at the
        // root pops nothing, so "/../x" gives "/x", and repeated slashes collapse.
        final String path = result.getPath() == null ? "" : result.getPath();
        final String[] inputSegments = path.split("/");
        final Stack<String> outputSegments = new Stack<String>();
        for (final String inputSegment : inputSegments) {
            if ((inputSegment.isEmpty()) || ".".equals(inputSegment)) {
                // Do nothing
            } else if ("..".equals(inputSegment)) {
                if (!outputSegments.isEmpty()) {
                    outputSegments.pop();
                }
            } else {
                outputSegments.push(inputSegment);
            }
        }
        final StringBuilder outputBuffer = new StringBuilder();
        for (final String outputSegment : outputSegments) {
            outputBuffer.append('/').append(outputSegment);
        }
        // Keeps a trailing slash. For "/a/b/" the last '/' is at length-1, so "/" is appended
        // again. An empty path also matches, because -1 equals 0 - 1, so "" becomes "/".
        if (path.lastIndexOf('/') == path.length() - 1) {
            outputBuffer.append('/');
        }
        try {
            // Scheme and whole authority, including any user info, are lowercased. The URI is
            // rebuilt without query and fragment so the multi-argument constructor quotes only the
            // path.
            final URI noRef = new URI(result.getScheme().toLowerCase(Locale.ENGLISH), result.getAuthority()
                    .toLowerCase(Locale.ENGLISH), outputBuffer.toString(), null, null);
            if (result.getQuery() == null && result.getFragment() == null) {
                return noRef;
            }
            // Query and fragment are appended in their raw, already-encoded form from the resolved
            // URI, so existing escapes are not encoded a second time.
            final StringBuilder resultBuffer = new StringBuilder(noRef.toASCIIString());
            if (result.getQuery() != null) {
                resultBuffer.append('?').append(result.getRawQuery());
            }
            if (result.getFragment() != null) {
                resultBuffer.append('#').append(result.getRawFragment());
            }
            return URI.create(resultBuffer.toString());

        } catch (final URISyntaxException ex) {
            // A failure to rebuild the URI surfaces as IllegalArgumentException wrapping the
            // URISyntaxException.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     *
     * @param [in]bytes 原始字节数组
     * @return new byte array
     */
    public static byte[] reverseBytes(byte[] bytes) {
        // Returns a new array and leaves the input as it was: {1, 2, 3} gives {3, 2, 1}. The loop
        // writes every slot from the mirrored index, so the result does not depend on the copy
        // made before it.
        byte[] temp = new byte[bytes.length];
        System.arraycopy(bytes, 0, temp, 0, bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            temp[i] = bytes[bytes.length - 1 - i];
        }
        return temp;
    }

    /**
     * Normalizes the given URI.
     *
     * @param uri
     *            the URI to normalize
     * @return the normalized URI (never {@code null})
     */
    public static URI normalizeUri(final URI uri) throws URISyntaxException {
        requireNonNullArg(uri, "URI");
        // Opaque URIs have no host or path to normalize and are returned as given.
        if (uri.isOpaque()) {
            // opaque URI
            return uri;
        }
        final URIBuilder builder = new URIBuilder(uri);

        if (builder.getUserInfo() != null) {
            builder.setUserInfo(null);
        }
        if (isEmpty2(builder.getPath())) {
            builder.setPath("/");
        }
        final String host = builder.getHost();
        if (host != null) {
            builder.setHost(host.toLowerCase(Locale.ENGLISH));
        }
        builder.setFragment(null);
        return builder.build();
    }

    /**
     * Rewrites the given URI using the supplied host.
     *
     * @param uri
     *            the existing URI
     * @param host
     *            the new host for the updated URI
     * @param dropFragment
     *            {@code true} to make sure truncate any fragment from the
     *            updated URI, {@code false} to keep any fragment present in
     *            the original URI.
     * @throws URISyntaxException
     */
    public static URI rewriteUriHost(
            final URI uri,
            final HttpHost host,
            final boolean dropFragment) throws URISyntaxException {
        requireNonNullArg(uri, "URI");
        if (uri.isOpaque()) {
            // opaque URI
            return uri;
        }
        final URIBuilder builder = new URIBuilder(uri);

        // A given host replaces scheme, host name and port together. Any negative port becomes -1,
        // which URIBuilder treats as no port.
        if (host != null) {
            builder.setScheme(host.getSchemeName());
            builder.setHost(host.getHostName());
            final int port = host.getPort();
            builder.setPort(port >= 0 ? port : -1);
        } else {
            // A null host strips scheme, host and port, leaving a relative URI that keeps its path
            // and query.
            builder.setScheme(null);
            builder.setHost(null);
            builder.setPort(-1);
        }

        if (dropFragment) {
            builder.setFragment(null);
        }

        if (isEmpty2(builder.getPath())) {
            builder.setPath("/");
        }

        return builder.build();
    }

    public static String getImei(Context context)
    {
        // Any exception from the lookup is logged and replaced by the fixed fifteen-digit string.
        // Otherwise the value from SystemIMEIUtils is returned as it is, which may itself be null.
        String ret = null;
        try
        {
            ret = SystemIMEIUtils.getImei(context);
        }
        catch (Exception e)
        {
            AppLog.errorWithThrowable("ImeiUtis", "", e);
            ret = "123456789012345";
        }
        return ret;
    }
    public static String readMaybeGzip(InputStream is)
    {
        String json = null;
        BufferedInputStream bs = null;
        InputStream decodeis = null;
        InputStreamReader reader = null;
        try {
            // Reads the stream as text, first checking for gzip. The buffered wrapper is needed
            // because mark and reset let the two header bytes be read again by the decoder.
            bs = new BufferedInputStream(is);
            // The mark limit of 2 covers exactly the two header bytes read before reset.
            bs.mark(2);
            // the first two bytes
            byte[] head = new byte[2];
            // read two bytes
            int lenght = bs.read(head);
            // reset input stream
            bs.reset();
            // concat two byte int, for java UNSIGNED
            int magic = (head[0] << 8) | (head[1] & 0xFF);
            // 0x1f8b: gzip header bytes
            decodeis = (lenght != -1 && magic == 0x1f8b) ?
                    new GZIPInputStream(bs) : bs;

            // Decoding is fixed to UTF-8 whether or not the data was gzip-compressed. The loop
            // appends 100-char chunks until read returns -1 (or 0).
            reader = new InputStreamReader(decodeis, "utf-8");
            char[] cbuf = new char[100];
            StringBuffer buffer = new StringBuffer();
            int n;
            while ((n = reader.read(cbuf)) > 0)
            {
                buffer.append(cbuf, 0, n);
            }
            json = buffer.toString();
            bs.close();
            reader.close();
            decodeis.close();
            return json;
        } catch (Exception e) {
            // Any failure, including a corrupt gzip body or a read error, prints the stack trace
            // and leaves json null. Closing the outermost wrapper that was created closes the
            // streams it wraps.
            e.printStackTrace();
            try {
                if (reader != null) {
                    reader.close();
                } else if (decodeis != null) {
                    decodeis.close();
                } else if (bs != null) {
                    bs.close();
                }
            } catch (IOException ignored) {
            }
        }
        // Reached only after an exception, so it returns null. The success path returns inside the
        // try block.
        return  json;
    }

    /**
     * When a
     * key is absent: timeouts are 0, stale check on, authentication on, redirects on with at most
     * 50, circular redirects off, expect-continue off.
     */
    public static RequestConfig buildRequestConfig(HttpParams params)
    {
        // Every field of the copied DEFAULT config is overwritten from params, so DEFAULT only
        // matters for fields not set here.
        RequestConfig defaultConfig = RequestConfig.DEFAULT;
        HttpParams typedParams = params;
        int socketTimeout = typedParams.getIntParameter("http.socket.timeout", 0);
        int connectTimeout = typedParams.getIntParameter("http.connection.timeout", 0);
        boolean expectContinueEnabled = typedParams.getBooleanParameter("http.protocol.expect-continue",false);

        HttpParams basicParams = params;
        // Object-valued keys are cast without a check. Absent keys give null, and a value of
        // another type throws ClassCastException.
        HttpHost proxy = (HttpHost) basicParams.getParameter("http.route.default-proxy");
        InetAddress localAddress = (InetAddress) basicParams.getParameter("http.route.local-address");
        boolean staleConnectionCheckEnabled = typedParams
                .getBooleanParameter("http.connection.stalecheck",true);

        @SuppressWarnings("unchecked")
        final Collection<String> targetPreferredAuthSchemes = (Collection<String>) basicParams.getParameter("http.auth.target-scheme-pref");
        @SuppressWarnings("unchecked")
        final Collection<String> proxyPreferredAuthSchemes = (Collection<String>) basicParams.getParameter("http.auth.proxy-scheme-pref");
        boolean authenticationEnabled = typedParams.getBooleanParameter("http.protocol.handle-authentication",true);
        boolean circularRedirectsAllowed = typedParams.getBooleanParameter("http.protocol.allow-circular-redirects",false);
        // The manager timeout is read as a long and narrowed to int, so values outside the int
        // range wrap around.
        int connectionRequestTimeout = (int) typedParams.getLongParameter("http.conn-manager.timeout",0L);
        String cookiePolicy = (String) basicParams.getParameter("http.protocol.cookie-policy");
        int maxRedirects = typedParams.getIntParameter("http.protocol.max-redirects",50);
        boolean redirectsEnabled = typedParams.getBooleanParameter("http.protocol.handle-redirects",true);
        // The stored flag says to reject relative redirects, so it is inverted: a stored true
        // gives setRelativeRedirectsAllowed(false).
        boolean relativeRedirectsAllowed = !typedParams.getBooleanParameter("http.protocol.reject-relative-redirect",false);
        return RequestConfig.copy(defaultConfig).setExpectContinueEnabled(expectContinueEnabled).setProxy(proxy)
                .setLocalAddress(localAddress).setStaleConnectionCheckEnabled(staleConnectionCheckEnabled)
                .setCookieSpec(cookiePolicy).setRedirectsEnabled(redirectsEnabled)
                .setRelativeRedirectsAllowed(relativeRedirectsAllowed).setCircularRedirectsAllowed(circularRedirectsAllowed)
                .setMaxRedirects(maxRedirects).setAuthenticationEnabled(authenticationEnabled)
                .setTargetPreferredAuthSchemes(targetPreferredAuthSchemes).setProxyPreferredAuthSchemes(proxyPreferredAuthSchemes)
                .setConnectionRequestTimeout(connectionRequestTimeout).setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout).build();
    }

    public static View findVisualTarget(View root, List<PathStep> path, boolean skipTopIndex, boolean childPath) {
        // A new matcher is built per call, so its index stack starts empty and no state carries
        // over between calls. An empty path returns root itself.
        VisualPathMatcher matcher = new VisualPathMatcher();
        View returned = root;
        if (!path.isEmpty()) {
            PathStack stack = matcher.stack;
            // A full index stack ends the search with a warning and null instead of overflowing
            // the array.
            if (stack.indices.length == stack.size) {
                ANSLog.w("obtaren.visual", "index stack full1");
                return null;
            }
            PathStep step = path.get(0);
            List<PathStep> rest = path.subList(1, path.size());
            // push index 0 for the first step
            int index = matcher.stack.size;
            matcher.stack.size = index + 1;
            matcher.stack.indices[index] = 0;
            if (!childPath) {
                returned = matcher.matchStep(step, root, index, skipTopIndex);
            }
            // pop
            if (--matcher.stack.size < 0) {
                throw new ArrayIndexOutOfBoundsException(matcher.stack.size);
            }
            if (returned == null) return null;
            // The view matched for the first step, or root when childPath is set, is handed to
            // matchRest with the remaining steps, and its result is the method's result.
            returned = matcher.matchRest(returned, step, rest, skipTopIndex);
        }
        return returned;
    }

    public static VisualEvent buildEventFromJson(String eventType, JSONObject eventJson) throws ClassNotFoundException, JSONException {
        VisualEvent result;
        // event_type is required, and getString throws JSONException when it is missing. The
        // eventType parameter is separate and only feeds result.type below.
        final String type = eventJson.getString("event_type");
        final boolean isHybrid = eventJson.optInt("is_hybrid", 0) == 1;
        EventPath path = new EventPath(eventJson, isHybrid);
        // Picks the event class. is_hybrid equal to 1 gives HybridEvent. Otherwise a path with
        // both steps and entries gives PageEvent, and a type of "click" gives ClickEvent. Any
        // other combination returns null.
        if (isHybrid) {
            result = new HybridEvent(type);
        } else if (path.steps != null && path.entries != null) {
            result = new PageEvent(type, 1);
        } else if (type.equals("click")) {
            result = new ClickEvent(type, 1);
        } else return null;
        result.path = path;
        result.json = eventJson.toString();
        result.filter = result.new TargetFilter();
        // With binding_range, a missing or empty versions array accepts every app version.
        // Otherwise at least one entry must equal the current version name exactly, or the event
        // is dropped by returning null.
        if (eventJson.has("binding_range")) {
            JSONObject range = eventJson.getJSONObject("binding_range");
            JSONArray versions = range.optJSONArray("versions");
            boolean match = versions == null || versions.length() == 0;
            if (!match) {
                for (int i = 0; i < versions.length(); i++) {
                    if (isVersionMatch(versions.getString(i))) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) return null;
            // Listed pages go into the filter. A missing or empty array sets anyPage instead.
            JSONArray pages = range.optJSONArray("pages");
            boolean anyPage = pages == null || pages.length() == 0;
            if (!anyPage) {
                for (int i = 0; i < pages.length(); i++) {
                    result.filter.pages.add(pages.getString(i));
                }
            } else result.filter.anyPage = true;
            // Without a dialogs array, anyDialog copies anyPage and each listed page adds a dialog
            // name. Names already containing "(dialog)" are kept; others go through getDialogName.
            // Float and popup windows below follow the same pattern with their own markers.
            JSONArray dialogs = range.optJSONArray("dialogs");
            boolean anyDialog = dialogs == null || dialogs.length() == 0;
            if (!anyDialog) {
                for (int i = 0; i < dialogs.length(); i++) {
                    result.filter.dialogs.add(dialogs.getString(i));
                }
            } else {
                result.filter.anyDialog = result.filter.anyPage;
                for (String page : result.filter.pages) {
                    result.filter.dialogs.add(page != null && page.contains("(dialog)") ? page : WindowUIHelper.getDialogName(page));
                }
            }
            JSONArray floatWindows = range.optJSONArray("floatwins");
            boolean anyFloatWindow = floatWindows == null || floatWindows.length() == 0;
            if (!anyFloatWindow) {
                for (int i = 0; i < floatWindows.length(); i++) {
                    result.filter.floatWindows.add(floatWindows.getString(i));
                }
            } else {
                result.filter.anyFloatWindow = result.filter.anyPage;
                for (String page : result.filter.pages) {
                    result.filter.floatWindows.add(page != null && page.contains("(float)") ? page : WindowUIHelper.getFloatWindowName(page));
                }
            }
            JSONArray popupWindows = range.optJSONArray("popwins");
            boolean anyPopupWindow = popupWindows == null || popupWindows.length() == 0;
            if (!anyPopupWindow) {
                for (int i = 0; i < popupWindows.length(); i++) {
                    result.filter.popupWindows.add(popupWindows.getString(i));
                }
            } else {
                result.filter.anyPopupWindow = result.filter.anyPage;
                for (String page : result.filter.pages) {
                    result.filter.popupWindows.add(page != null && page.contains("(popup)") ? page : WindowUIHelper.getPopupWindowName(page));
                }
            }
        } else {
            // Without binding_range, a single target_page string is classified. Empty means any
            // page. The position of the marker returned by getDialogName(null) decides: at index 0
            // it means any dialog, further in it is an exact dialog name, and if absent the float
            // and popup markers are tried in turn, then a plain page name.
            String page = eventJson.optString("target_page");
            if (TextUtils.isEmpty(page)) {
                result.filter.anyPage = true;
            } else {
                int index = page.indexOf(WindowUIHelper.getDialogName(null));
                if (index == 0) {
                    result.filter.anyDialog = true;
                } else if (index > 0) {
                    result.filter.dialogs.add(page);
                } else {
                    index = page.indexOf(WindowUIHelper.getFloatWindowName(null));
                    if (index == 0) {
                        result.filter.anyFloatWindow = true;
                    } else if (index > 0) {
                        result.filter.floatWindows.add(page);
                    } else {
                        index = page.indexOf(WindowUIHelper.getPopupWindowName(null));
                        if (index == 0) {
                            result.filter.anyPopupWindow = true;
                        } else if (index > 0) {
                            result.filter.popupWindows.add(page);
                        } else {
                            result.filter.pages.add(page);
                        }
                    }
                }
            }

            // A missing or empty app_version accepts every version. A different version drops the
            // event with null.
            String version = eventJson.optString("app_version");
            if (TextUtils.isEmpty(version) || isVersionMatch(version)) {
                // build event
            } else return null;
        }
        // The presence of a "delete" key overrides the caller's type. id defaults to -1 when
        // absent, while event_id is required and throws when missing.
        result.type = eventJson.has("delete") ? "delete" : eventType;
        result.id = eventJson.optInt("id", -1);
        result.eventId = eventJson.getString("event_id");
        // Hybrid events stop here, so they get no nextPath, nodes, property matchers, related
        // events or match texts.
        if (isHybrid) return result;
        List<PathEntry> entries = result.path.entries;
        // Builds nextPath from the steps after the first entry's index when steps remain. For
        // example with 4 steps and entry.index 1, 1 < 3 holds and nextPath starts at 2; with
        // entry.index 3 no nextPath is set.
        if (entries != null && entries.size() > 0) {
            PathEntry entry = result.path.entries.get(0);
            if (entry.index < result.path.steps.size() - 1) {
                result.nextPath = new EventPath(result.path.steps, entry.index + 1);
            }
        }
        // The node list starts with exactly one ViewTreeTracker on every non-hybrid event.
        result.nodes = new ArrayList<EventNode>();
        result.nodes.add(new ViewTreeTracker());
        // Property entries that buildProperty rejects, by returning null, are skipped, so
        // valueMatchers can end up empty but still non-null.
        JSONArray properties = eventJson.optJSONArray("properties");
        if (properties != null && properties.length() != 0) {
            result.valueMatchers = new ArrayList<ViewValueMatcher>();
            for (int i = 0; i < properties.length(); i++) {
                ViewValueMatcher valueMatcher = buildProperty(properties.getJSONObject(i));
                if (valueMatcher != null) {
                    result.valueMatchers.add(valueMatcher);
                }
            }
        }
        // buildRelatedEvent returns an object or throws, so every related entry adds one element,
        // in JSON order.
        JSONArray related = eventJson.optJSONArray("related");
        if (related != null && related.length() != 0) {
            result.related = new ArrayList<RelatedEvent>();
            for (int i = 0; i < related.length(); i++) {
                RelatedEvent event = buildRelatedEvent(related.getJSONObject(i));
                result.related.add(event);
            }
        }
        // A non-empty match_text becomes a text matcher with no key, type "string", no reflection
        // spec, the text as its compare value and no regex. It is wrapped in a MatchTextEvent that
        // targets this event's own path.
        String text = eventJson.optString("match_text", null);
        if (!TextUtils.isEmpty(text)) {
            ViewValueMatcher matcher = new TextPropertyBinding("text", null, "string", null, text, null);
            EventPath matchPath = result.path;
            if (result.matchTexts == null) result.matchTexts = new ArrayList<RelatedEvent>();
            RelatedEvent event = result.new MatchTextEvent();
            event.target = matchPath;
            event.properties = new ArrayList<ValueMatcher>();
            event.properties.add(matcher);
            result.matchTexts.add(event);
        }
        return result;
    }

    public static void handleRxError(Throwable throwable) {
        try {
            // Forwards the throwable to the RxJava plugin error handler. If that handler throws,
            // the second failure is printed to standard error and swallowed, so nothing propagates
            // to the caller.
            RxJavaPlugins.getInstance().getErrorHandler().handleError(throwable);
        } catch (Throwable handlingError) {
            System.err.println("RxJavaErrorHandler threw an Exception. It shouldn't. => "
                               + handlingError.getMessage());
            handlingError.printStackTrace();
        }
    }

    public static boolean isEmui3() {
        String emuiVersion = "";
        // The version property is read only when isEmui reports it set. Otherwise emuiVersion
        // stays "" and none of the three version checks below can match.
        if (isEmui()) {
            emuiVersion = getSystemPropertyOrEmpty("ro.build.version.emui","");
        }
        if (emuiVersion.contains("EmotionUI_3.0")) {
            return true;
        }

        if (isEmui()) {
            emuiVersion = getSystemPropertyOrEmpty("ro.build.version.emui","");
        }
        return "EmotionUI 3".equals(emuiVersion) || emuiVersion.contains("EmotionUI_3.1");
    }

    public static boolean isFlyme4() {
        String name = "";
        // The display id must contain the expected marker, compared case-insensitively, before a
        // version digit is looked for.
        name = getSystemPropertyOrEmpty("ro.build.display.id","");

        if (!name.toLowerCase().contains("flyme")) {
            return false;
        }
        name = getSystemPropertyOrEmpty("ro.build.display.id","");
        // Takes one character at a fixed position: index 9 when the lowercased id contains "os",
        // otherwise index 6. That character must parse as an integer of at least 4; a non-digit
        // returns false.
        name = name.isEmpty() ? name : name.toLowerCase().contains("os") ? name.substring(9,10) : name.substring(6,7);
        if (!name.isEmpty()) {
            try {
                return Integer.valueOf(name).intValue() >= 4;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isMiui6() {
        String name = "";
        if (isMiui()) {
            name = getSystemPropertyOrEmpty("ro.miui.ui.version.name","");
        }
        // Skips the first character and parses the rest as the major version. For example a name
        // "V12" gives 12 and true, "V5" gives false, and a remainder that is not a number gives
        // false.
        if (!name.isEmpty()) {
            try {
                return Integer.valueOf(name.substring(1)).intValue() >= 6;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static Scheduler getDefaultScheduler() {
        // Returns the RxAndroid scheduler for the main looper thread.
        return AndroidSchedulers.mainThread();
    }

    public static String bytesToHex(byte[] bytes) {
        // A null array returns null and an empty array returns "". Each byte becomes two lowercase
        // hex digits with zero padding, so {0x0A, (byte) 0xFF} gives "0aff". The mask with 0xFF
        // stops negative bytes from sign-extending.
        if (bytes == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {

            StringBuffer hexStr = new StringBuffer();
            String hexDigits = Integer.toHexString(0xFF & bytes[i]);
            if (hexDigits.length() == 1) {
                hexStr.append("0");
                hexStr.append(hexDigits);
            } else {
                hexStr.append(hexDigits);
            }
            sb.append(hexStr);
        }
        return sb.toString();
    }

    /**
     * 读取字节数组中有限长度的整数值(小于等于 2 字节数据)
     *
     * @param bytes
     *            字节数组
     *
     * @param order
     *            指定数据在数组中存储的字节顺序,{@link ByteOrder2 ByteOrder}
     * @return 整数值
     */
    public static int readUnsignedShort(byte[] bytes, ByteOrder2 order) {
        // Only the first two bytes are read, and any extra bytes are ignored. For example {0x34,
        // 0x12} gives 0x1234 (4660) in little-endian order and 0x3412 in big-endian order.
        return readUnsigned(bytes, 2, order);

    }

    /***
     * 创建Uint32项的Format
     *
     * @param index
     * @return
     */
    public static ErrorInfo createUint32Format(int index) {
        // Passes 4294967296, which is 2^32, together with the index to the ErrorInfo constructor.
        return new ErrorInfo(4294967296L, index);
    }

    /**
     * 读取一个字节的无符号整数值
     * 不指定字节顺序
     * 默认小端存储
     *
     * @param data
     *            字节
     *
     * @return 整数值
     */
    public static int readUnsignedByte(byte data) {
        byte[] bytes = new byte[1];
        bytes[0] = data;
        // Wrapping the byte in a one-element array gives its unsigned value: (byte) 0xFF returns
        // 255, not -1. Byte order has no effect on a single byte.
        return readUnsigned(bytes, 1, ByteOrder2.LITTLE_ENDIAN);
    }

    /**
     * Checks that the specified char sequence is not {@code null} and not
     * blank, and throws a customized {@link IllegalArgumentException} if it is.
     *
     * @param string
     *            the char sequence to check
     * @param message
     *            detail message to be used in the event that a {@code
     *                IllegalArgumentException} is thrown
     * @param <T>
     *            the type of the reference
     * @return {@code string} if not {@code null} and not blank
     * @throws IllegalArgumentException
     *             if {@code string} is {@code null} or blank
     */
    public static <T extends CharSequence> T requireNotBlank(T string, String message) {
        // The string is returned untrimmed, so " a " passes as it is while "   " fails with the
        // blank message.
        if (string == null) {
            throw new IllegalArgumentException(message + " may not be null");
        }
        if (isBlank(string)) {
            throw new IllegalArgumentException(message + " may not be blank");
        }
        return string;
    }
    public static Uri getAnsContentUri(Context context) {
        final String authorities = context.getPackageName() + ".AnsContentProvider";
        return Uri.parse("content://" + authorities + "/"
                + "RAM");
    }

    /**
     * Checks that the specified collection is not {@code null} and not empty
     *
     * @param coll
     *            the collection to check for nullity and emptiness
     * @param message
     *            detail message to be used in the event that an {@code
     *                IllegalArgumentException} is thrown
     * @param <T>
     *            the type of the reference
     * @return {@code coll} if not {@code null} and not empty
     * @throws IllegalArgumentException
     *             if {@code coll} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code coll} is empty
     */
    public static <E, T extends Collection<E>> T requireNotEmpty(T coll, String message) {
        if (coll == null) {
            throw new IllegalArgumentException(message + " may not be null");
        }
        if (coll.isEmpty()) {
            throw new IllegalArgumentException(message + " may not be empty");
        }
        return coll;
    }
    /**
     * Ensures the truth of an expression involving one or more parameters to the
     * calling method.
     *
     * @param expression
     *            a boolean expression
     * @param message
     *            The exception message to use if the check fails
     * @throws IllegalArgumentException
     *             if {@code expression} is false
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks that the specified {@code int} value is greater than or equal to
     * zero and throws a customized {@link IllegalArgumentException} if it is
     * not.
     *
     * @param value
     *            {@code int} value to check
     * @param message
     *            detail message to be used in the event that a {@code
     *                IllegalArgumentException} is thrown
     * @return {@code value} if greater than or equal to zero
     * @throws IllegalArgumentException
     *             if {@code value} is less than zero
     */
    public static int requireNonNegative(int value, String message) {
        if (value < 0) {
            // Zero passes; only values below zero throw.
            throw new IllegalArgumentException(message + " may not be negative");
        }
        return value;
    }

    /**
     * Ensures the truth of an expression involving the state of the calling
     * instance, but not involving any parameters to the calling method.
     *
     * @param expression
     *            a boolean expression
     * @throws IllegalStateException
     *             if {@code expression} is false
     */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Checks that the specified {@code long} value is greater than or equal to
     * zero and throws a customized {@link IllegalArgumentException} if it is
     * not.
     *
     * @param value
     *            {@code long} value to check
     * @param message
     *            detail message to be used in the event that a {@code
     *                IllegalArgumentException} is thrown
     * @return {@code value} if greater than or equal to zero
     * @throws IllegalArgumentException
     *             if {@code value} is less than zero
     */
    public static long requireNonNegativeLong(long value, String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message + " may not be negative");
        }
        return value;
    }

    /**
     * 校验条件
     *
     * @param condition
     *            若为{@code true}则能通过校验
     * @param message
     *            校验失败时的exception信息
     */
    public static void checkCondition(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * 判定对象不为 null, 否则抛出异常{@link IllegalArgumentException}
     *
     * @param object
     *            待验证对象
     * @param message
     *            说明是哪个对象为 null
     * @return 作为结果,原份返回待验证的对象
     */
    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message + " should not be null!");
        }
        return object;
    }

    /**
     * Return the result of {@link Object#clone()} on <code>orig</code> by means
     * of reflection.
     *
     * @param orig
     *            the object to clone, or null
     * @return a clone of the object
     * @exception NoSuchMethodError
     *                thrown if the object has no public <code>clone()</code> method
     * @exception IllegalAccessError
     *                thrown if <code>clone()</code> cannot be accessed
     * @exception CloneNotSupportedException
     *                thrown if <code>orig</code> does not implement
     *                {@link Cloneable}
     */
    public static <T> T cloneObject(T orig) throws CloneNotSupportedException {

        if (orig == null) {
            // degenerate case
            return null;
        }

        if (!(orig instanceof Cloneable)) {
            throw new CloneNotSupportedException();
        }

        Method m;
        Class<? extends Object> origClass = orig.getClass();
        try {
            // getMethod finds only public methods. Object.clone is protected, so a Cloneable class
            // that does not publicly override clone gets NoSuchMethodError.
            m = origClass.getMethod("clone", new Class[0]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(e.getMessage());
        }

        try {
            @SuppressWarnings("unchecked")
            T result = (T) m.invoke(orig, new Object[0]);
            return result;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof CloneNotSupportedException) {
                throw (CloneNotSupportedException) cause;
            } else {
                throw new Error("Unexpected exception", cause);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void checkNotNullState(Object object, String message) {
        if (object == null) {
            // Unlike requireNonNull, this throws IllegalStateException with " is null" appended to
            // the message.
            throw new IllegalStateException(message + " is null");
        }
    }

    /**
     * bundle转换为数组对象
     */
    public static ArrayList<RequestParams> bundleToProperties(
            Bundle properties, String actionID, String productID) {
        ArrayList<RequestParams> list = new ArrayList<>();

        // Produces one RequestParams per key whose value is non-null, in the bundle's key-set
        // order. The value is converted with toString. An empty bundle gives an empty list, and a
        // null bundle throws NullPointerException.
        for (String key : properties.keySet()) {
            if (key != null) {
                if (properties.containsKey(key) && properties.get(key) != null) {
                    String values = properties.get(key).toString();
                    RequestParams param = new RequestParams();
                    param.putString(values, productID);
                    param.putString(key, actionID);
                    list.add(param);
                }
            }
        }
        return list;
    }

    /**
     * Checks that the specified object reference is not {@code null} and throws
     * a customized {@link IllegalArgumentException} if it is. Intended for
     * doing parameter validation in methods and constructors, e.g.:
     *
     * <blockquote>
     *
     * <pre>
     * public Foo(Bar bar) {
     *     super();
     *     this.bar = requireNonNullArg(bar, &quot;bar&quot;);
     * }
     * </pre>
     *
     * </blockquote>
     *
     * @param argument
     *            the object reference to check for nullity
     * @param argname
     *            the name of the argument
     * @param <T>
     *            the type of the reference
     * @return {@code argument} if not {@code null}
     * @throws IllegalArgumentException
     *             if {@code argument} is {@code null}
     */
    public static <T> T requireNonNullArg(T argument, String argname) {
        if (argument == null) {
            // Backs the URI and HttpParams helpers of this class, so their null arguments throw
            // IllegalArgumentException naming the argument.
            throw new IllegalArgumentException(argname + " may not be null");
        }
        return argument;
    }

    /**
     * Checks that the specified {@code int} value is greater than zero and
     * throws a customized {@link IllegalArgumentException} if it is not.
     *
     * @param value
     *            {@code int} value to check
     * @param message
     *            detail message to be used in the event that a {@code
     *                IllegalArgumentException} is thrown
     * @return {@code value} if greater than zero
     * @throws IllegalArgumentException
     *             if {@code value} is less than or equal to zero
     */
    public static int requirePositive(int value, String message) {
        if (value <= 0) {
            // Zero fails here, unlike in requireNonNegative.
            throw new IllegalArgumentException(message + " may not be negative or zero");
        }
        return value;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values: 3 dp
        // at density 2.5 is 7.5 + 0.5 = 8 px, and 10 dp at 2.625 is 26.75, giving 26 px.
        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * 打印 [UTIL] 日志
     *
     * @param part 所在模块
     */
    public static void logUtilDebug(String part, DebugLog.LogKind dbg, Throwable throwable, Object... args) {
        // Despite the debug name, this goes through DebugLog.logErrorCaller with the "[UTIL]" tag,
        // like the other log helpers that call logErrorCaller.
        DebugLog.logErrorCaller("[UTIL]", part, dbg, throwable, args);
    }

    /**
     * 判断两个对象是否相等,均为 null 判定为相等
     *
     * @param o1
     *            对象
     * @param o2
     *            对象
     * @return 是否相等.
     */
    public static boolean equalsNullSafe(final Object o1, final Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

	public static boolean arrayEquals(final Object[] arr1, final Object[] arr2) {
		// Two null arrays are equal and one null is not. Equal lengths are then compared element
		// by element with equalsNullSafe, so {"a", null} equals {"a", null}. Nested arrays are
		// compared with their own equals, which is identity.
		if (arr1 == null) {
			return (arr2 == null);
		}
		if (arr2 == null || arr1.length != arr2.length) {
			return false;
		}
		for (int i = 0; i < arr1.length; i++) {
			if (!equalsNullSafe(arr1[i], arr2[i])) {
				return false;
			}
		}
		return true;
	}

    /**
     * Creates a host from the URI. The URI is expected to be absolute.
     */
    public static HttpHost createHttpHost(final URI uri) {
        // A null or relative URI returns null without inspecting anything else.
        if (uri == null) {
            return null;
        }

        HttpHost result = null;
        if (uri.isAbsolute()) {
            int port = uri.getPort();
            String host = uri.getHost();
            // URI.getHost is null when the authority cannot be parsed as a server name, for
            // example with an underscore in the host. The host is then cut out of the raw
            // authority by hand.
            if (host == null) {
                // Look for UserInfo, Authority, Host
                host = uri.getAuthority();
                if (host != null) { // Strip UserInfo
                    final int at = host.indexOf('@');
                    // User info is stripped by keeping what follows the first '@'. An authority
                    // that ends in '@' leaves no host and yields null.
                    if (at >= 0) {
                        if (host.length() > at + 1) {
                            host = host.substring(at + 1);
                        } else {
                            host = null; // @ on its own
                        }
                    }
                }
                if (host != null) { // Strip port, if any
                    final int colon = host.indexOf(':');
                    if (colon >= 0) {
                        // Only the run of digits right after the first ':' becomes the port.
                        // "h:80x" gives port 80, while "h:" keeps getPort's -1. For example
                        // "user@my_host:8080" gives host "my_host" and port 8080.
                        int pos = colon + 1;
                        int len = 0;
                        for (int i = pos; i < host.length(); i++) {
                            if (Character.isDigit(host.charAt(i))) {
                                len++;
                            } else {
                                break;
                            }
                        }
                        if (len > 0) {
                            try {
                                port = Integer.parseInt(host.substring(pos,pos + len));
                            } catch (final NumberFormatException ignore) {
                            }
                        }
                        host = host.substring(0, colon);
                    }
                }
            }
            final String scheme = uri.getScheme();
            // A blank or missing host gives null, so a non-null result always has a host name.
            if (!isBlank(host)) {
                result = new HttpHost(host, port, scheme);
            }
        }

        return result;
    }

    public static int nextPowerOfTwo(int x) {
        // Rounds up to a power of two: x = 5 gives 32 - 29 = 3 and returns 8, while x = 8 stays 8.
        // For x = 1 or x = 0 the shift count is 32 or 0, and Java masks a shift of 32 to 0, so
        // both return 1. Any x above 2^30 gives 1 << 31, which is Integer.MIN_VALUE.
        return 1 << (32 - Integer.numberOfLeadingZeros(x - 1));
    }

    public static long addCapped(AtomicLong counter, long size) {
        long oldValue;
        long newValue;
        // The compare-and-set loop retries until no other thread has changed the counter in
        // between. A sum that wraps negative, such as Long.MAX_VALUE - 1 plus 5, is pinned at
        // Long.MAX_VALUE. The value before the addition is returned.
        do {
            oldValue = counter.get();
            newValue = oldValue + size;
            if (newValue < 0) {
                newValue = Long.MAX_VALUE;
            }
        }
        while (!counter.compareAndSet(oldValue, newValue));
        return oldValue;
    }

    public static LongIntPair parseSfloat(String decimalString) throws FormatException {
        // An empty string or a trailing '.' is rejected first, because split drops trailing empty
        // strings and "5." would otherwise pass as "5".
        if (decimalString.length() == 0 || decimalString.charAt(decimalString.length() - 1) == '.') {
            throw new FormatException("String can not convert sfloat, because of format error.");
        }

        // More than one '.' gives more than two parts and is rejected. A leading dot such as ".5"
        // gives an empty first part, which the loop below rejects.
        String[] parts = decimalString.split("\\.");
        if (parts.length != 1 && parts.length != 2)
            throw new FormatException("String can not convert sfloat, because of format error.");

        // 执行Long转换判断
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) {
                throw new FormatException("String can not convert sfloat, because of format error.");
            }
            try {
                Long.parseLong(parts[i]);
            } catch (NumberFormatException nfe) {
                throw new FormatException("String can not convert sfloat, because of format error.");
            }
        }

        // 小数点后有多少位
        String valuePart = parts[0];
        // The digits are joined and the exponent is minus the count of fraction digits: "12.34"
        // gives 1234 and -2, and "7" gives 7 and 0. A sign is accepted by parseLong, so "-1.5"
        // gives -15 and -1.
        int afterDotPartLength = 0;
        if (parts.length == 2) {
            valuePart = valuePart + parts[1];
            afterDotPartLength = parts[1].length() * -1;
        }
        long value = Long.parseLong(valuePart);
        LongIntPair result = new LongIntPair(value, afterDotPartLength);
        return result;
    }

    /**
     * Gets the timeout in milliseconds used when retrieving a connection
     * from the connection manager ("http.conn-manager.timeout").
     *
     * @param params HTTP parameters (非 null required)
     *
     * @return  the connection manager timeout. If the parameter is
     *          not set, returns the connection timeout.
     */
    public static long getConnectionManagerTimeout(final HttpParams params) {
        requireNonNullArg(params, "HTTP parameters");
        // The value must be stored as a Long; any other type throws ClassCastException. When it is
        // absent, the connect timeout, or 0, is returned.
        Long timeout = (Long) params.getParameter("http.conn-manager.timeout");
        if (timeout != null) {
            return timeout;
        } else {
            return getConnectTimeout(params);
        }
    }

    /**
     * If the list is not null or empty, rethrow either the exception in the
     * list if the list has only one exception or throw a composite
     * exception.
     *
     * @param exceptions
     */
    public static void rethrowAll(List<? extends Throwable> exceptions) {
        if (exceptions == null || exceptions.isEmpty()) {
            return;
        }
        // A single unchecked throwable is rethrown as it is, and a checked one is wrapped in
        // RuntimeException. Two or more are passed together in a CompositeException.
        if (exceptions.size() == 1) {
            Throwable t = exceptions.get(0);
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new RuntimeException(t);
            }
        }
        throw new CompositeException("Multiple exceptions", exceptions);
    }

    /**
     * Returns the timeout in milliseconds used until a connection is
     * established.
     *
     * @param params
     *            HTTP parameters (非 null required)
     * @return timeout in milliseconds.
     */
    public static int getConnectTimeout(final HttpParams params) {
        requireNonNullArg(params, "HTTP parameters");
        // Returns 0 when the key is absent.
        return params.getIntParameter("http.connection.timeout", 0);
    }

    /**
     * Rethrows if e is a {@link OnErrorNotImplementedException}, a {@link OnErrorFailedException},
     * {@link StackOverflowError}, {@link VirtualMachineError},
     * {@link ThreadDeath}, or {@link LinkageError}; otherwise does nothing.
     *
     * @param e
     */
    public static void rethrowFatal(Throwable e) {
        if (e instanceof OnErrorNotImplementedException) {
            throw (OnErrorNotImplementedException) e;
        } else if (e instanceof OnErrorFailedException) {
            throw (OnErrorFailedException) e;
        } else if (e instanceof StackOverflowError) {
            throw (StackOverflowError) e; // rethrowing cuz it's fatal
        } else if (e instanceof VirtualMachineError) {
            throw (VirtualMachineError) e;
        } else if (e instanceof ThreadDeath) {
            throw (ThreadDeath) e;
        } else if (e instanceof LinkageError) {
            throw (LinkageError) e;
        }
    }

    public static byte[] currentTimeBytes() {
        // Builds a 10-byte time record. Bytes 0 and 1 hold the year as low byte then high byte,
        // for example 1000 becomes 232 and 3. Then follow the month as 1 to 12 (Time counts months
        // from 0), day, hour, minute, second, weekday, and two zero bytes.
        Time currentTime = new Time();
        currentTime.setToNow();

        byte[] bytes = new byte[10];

        bytes[0] = (byte)(currentTime.year % 256);
        bytes[1] = (byte)(currentTime.year / 256);
        bytes[2] = (byte) (currentTime.month + 1);
        bytes[3] = (byte) currentTime.monthDay;
        bytes[4] = (byte) currentTime.hour;
        bytes[5] = (byte) currentTime.minute;
        bytes[6] = (byte) currentTime.second;
        bytes[7] = (byte) currentTime.weekDay;
        if (bytes[7] == 0) {
            // Sunday is sent as 7
            bytes[7] = 7;
        }
        bytes[8] = (byte) 0;
        bytes[9] = (byte) 0;

        // Rebuilds the year from its two bytes only for the log line; the returned array is not
        // affected.
        long year = ((long) (bytes[1] & 0xFF) << 8)
                + (bytes[0] & 0xFF);
        DebugLog.logVerboseCaller("[OHQ]", "CharacteristicCurrentTime", DebugLog.LogKind.M,
                year, "/",bytes[2], "/", bytes[3], " ",
                bytes[4], ":", bytes[5], ":", bytes[6], " ", bytes[7]);

        return bytes;
    }

    public static void notifyError(Throwable e, Observer<?> child) {
        // Fatal throwables, as listed in rethrowFatal, are thrown to the caller instead of
        // reaching the observer. Every other throwable goes to onError.
        rethrowFatal(e);
        child.onError(e);
    }

    public static void notifyErrorWithValue(Throwable e, final Observer<?> child, Object value) {
        rethrowFatal(e);
        // Same fatal filtering as notifyError, but the value being processed is attached to the
        // error through OnErrorThrowable before delivery.
        child.onError(OnErrorThrowable.addValueAsLastCause(e, value));
    }

    /***
     * 指定字节序写入无符号short
     *
     * @param value
     *            short值
     * @param order
     *            字节顺序
     * @return byte[2]
     */
    public static byte[] writeUnsignedShort(int value, ByteOrder2 order) {
        // Only the low 16 bits of value are written. 0x1234 gives {0x34, 0x12} for LITTLE_ENDIAN and
        // {0x12, 0x34} otherwise, and 0x11234 gives the same bytes as 0x1234.
        byte[] result = new byte[2];
        if (order == ByteOrder2.LITTLE_ENDIAN) {
            result[1] = (byte) ((value & 0xFF00) >> 8);
            result[0] = (byte) (value & 0x00FF);
        } else {
            result[0] = (byte) ((value & 0xFF00) >> 8);
            result[1] = (byte) (value & 0x00FF);
        }
        return result;
    }

    public static final String md5Hex(byte[] bytes) {
        char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            // Returns the MD5 digest as 32 lowercase hex characters. Any exception, including an
            // unavailable algorithm, gives null.
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(bytes);

            byte[] md = mdTemp.digest();
            int j = md.length;
            char buf[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int, so the shift is followed by masking with 0xf
                // to keep only the high nibble. For example (byte) 0xAB writes 'a' then 'b'.
                buf[k++] = HEX_DIGITS[(byte0 >>> 4) & 0xf];
                buf[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            return new String(buf);
        }
        catch (Exception e) {
            return null;
        }
    }
    public static String addLogPrefix(String label) { return "_V_" + label; }
    /**
     * The label is prefixed with "_V_", and the count returned by Log.i is passed back.
     */
    public static int logInfo(String label, String message) { return Log.i(addLogPrefix(label), message); }
    /**
     * Returns the orientation for the given InputStream.
     *
     * <p>If it is not possible to determine the orientation or the type of image is not supported,
     * -1 will be returned.
     */
    public static int getImageOrientation(List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            return -1;
        }

        // Streams without mark support are wrapped in a buffered stream that takes its buffers
        // from byteArrayPool, so every parser can start from the same position.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // 5 MB mark limit so the stream can be reset after each parser reads the header
        final int MARK_POSITION = 5 * 1024 * 1024;
        is.mark(MARK_POSITION);
        final int parsersSize = parsers.size();
        // Parsers are tried in list order, and the first result other than -1 wins. The finally
        // block resets the stream even when a parser throws, and that exception still propagates.
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation;
            try {
                orientation = parser.getOrientation(is, byteArrayPool);
            } finally {
                is.reset();
            }
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }
    public static String getVivoModel() {
        // Tries two properties in order; a missing value comes back as "unknown" through
        // getSystemPropertyStrict. A value that lacks the brand word, checked case-insensitively,
        // gets it prepended with a space. If neither property is set, Build.MODEL is returned.
        String model = getSystemPropertyStrict("ro.vivo.internet.name", "unknown");
        if (!TextUtils.isEmpty(model) && !"unknown".equals(model)) {
            model = (model.toLowerCase().contains("vivo") ? model : ("vivo " + model));
            return model;
        } else {
            model = getSystemPropertyStrict("ro.vivo.market.name", "unknown");
            if (!"unknown".equals(model) && !TextUtils.isEmpty(model)) {
                model = (model.toLowerCase().contains("vivo") ? model : ("vivo " + model));
                return model;
            }
            return Build.MODEL;
        }
    }
    public static String getSystemPropertyWithDefault(String property, String defaultValue) {
        String value;
        try {
            // Calls the platform SystemProperties.get(String, String) by reflection; the receiver
            // passed to invoke is ignored for a static method. Any reflection failure quietly
            // returns the default.
            Class cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", new Class[] { String.class, String.class });
            value = (String)get.invoke(cls, new Object[] { property, defaultValue });
        } catch (Exception ignored) {
            value = defaultValue;
        }
        return value;
    }

    public static int getRefreshRateBucket(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float rate = windowManager.getDefaultDisplay().getRefreshRate();
        AppLog.debug("getRefreshRate", "rate=" + rate);
        // Snaps the measured rate to a nominal bucket. For example 59.94 gives 60, 88 gives 72 and
        // 143.9 gives 144. Rates below 20 or at least 150 are truncated, so 165.0 gives 165 and
        // 10.5 gives 10.
        if (rate >= 20 && rate < 59) {
            return 30;
        }
        if (rate >= 59 && rate < 65) {
            return 60;
        }
        if (rate >= 65 && rate < 90) {
            return 72;
        }
        if (rate >= 90 && rate < 120) {
            return 90;
        }
        if (rate >= 120 && rate < 140) {
            return 120;
        }
        if (rate >= 140 && rate < 150) {
            return 144;
        }
        return (int) rate;
    }

    public static Uri getEfzContentUri(Context context) {
        // Same authority as getAnsContentUri; only the path literal differs, and it is used
        // exactly as written.
        final String authorities = context.getPackageName() + ".AnsContentProvider";

        return Uri.parse("content://" + authorities + "/" + " e_fz ");
    }
    /**
     * Returns the socket timeout in milliseconds, which is the timeout for
     * waiting for data or, put differently, a maximum period inactivity between
     * two consecutive data packets).
     *
     * @return socket timeout in milliseconds
     */
    public static int getSocketTimeout(final HttpParams params) {
        requireNonNullArg(params, "HTTP parameters");
        // Returns 0 when the key is absent.
        return params.getIntParameter("http.socket.timeout", 0);
    }

    public static String getSystemPropertyStrict(String property, String defaultValue) {
        String value;
        try {
            // Uses the single-argument get, then treats both null and an empty result as unset and
            // returns the default. Unlike getSystemPropertyWithDefault, a reflection failure also
            // prints its stack trace.
            Class cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", new Class[]{String.class});
            value = (String)get.invoke((Object)null, new Object[]{property});
        } catch (Exception ex) {
            ex.printStackTrace();
            value = defaultValue;
        }

        if (value == null || value.length() == 0) {
            value = defaultValue;
        }

        return value;
    }

    public static VisualEvent.RelatedEvent buildRelatedEvent(JSONObject relatedJson) throws ClassNotFoundException, JSONException {
        VisualEvent.RelatedEvent event = new VisualEvent.RelatedEvent();
        // target is required. When the parsed path has a nextPath, the raw JSON is kept and
        // properties are not parsed. Otherwise any properties are turned into matchers. The method
        // returns an object or throws, never null.
        event.target = new EventPath(relatedJson.getJSONObject("target"), false);
        if (event.target.nextPath != null) {
            event.json = relatedJson.toString();
        } else {
            JSONArray properties = relatedJson.optJSONArray("properties");
            if (properties != null && properties.length() != 0) {
                event.properties = new ArrayList<ValueMatcher>();
                for (int i = 0; i < properties.length(); i++) {
                    ViewValueMatcher valueMatcher = buildProperty(properties.getJSONObject(i));
                    if (valueMatcher != null) {
                        event.properties.add(valueMatcher);
                    }
                }
            }
        }

        return event;
    }
    public static String getSystemPropertyOrEmpty(String property, String defaultValue) {
        String value;
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", new Class[] { String.class, String.class });
            // The default is passed to the platform call itself, so an unset property returns
            // defaultValue and a set one its value, which may be empty. A reflection failure
            // prints the trace and returns the default.
            value = (String)get.invoke(cls, new Object[] { property, defaultValue });
        } catch (Exception ex) {
            ex.printStackTrace();
            value = defaultValue;
        }
        return value;
    }
    public static ImageHeaderParser.ImageType getImageType(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        // Same mark, reset and first-match loop as getImageOrientation, with UNKNOWN playing the
        // role of -1.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // 5 MB mark limit, as in getImageOrientation
        final int MARK_POSITION = 5 * 1024 * 1024;
        is.mark(MARK_POSITION);
        final int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType type;
            try {
                type = parser.getType(is);
            } finally {
                is.reset();
            }
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
    public static ViewValueMatcher buildProperty(JSONObject propertyJson) throws ClassNotFoundException, JSONException {
        // A missing prop_name becomes "", while key, prop_type and regex become null. value may be
        // any JSON type, or null when absent. A reflect_name key makes a ReflectSpec from the
        // whole object.
        final String name = propertyJson.optString("prop_name");
        final String value = propertyJson.optString("key", null);
        final String type = propertyJson.optString("prop_type", null);
        ReflectSpec spec = null;
        if (propertyJson.has("reflect_name")) {
            spec = new ReflectSpec(propertyJson);
        }
        final Object compareValue = propertyJson.opt("value");
        final String regex = propertyJson.optString("regex", null);
        // "text" and "class" get their own binding types even without a reflection spec. Any other
        // name needs reflect_name, or null is returned and the caller skips the entry.
        if (name.equals("text")) {
            return new TextPropertyBinding(name, value, type, spec, compareValue, regex);
        } else if (name.equals("class")) {
            return new ClassPropertyBinding(name, value, type, spec, compareValue, regex);
        }

        if (spec == null) return null;
        return new ViewValueMatcher(name, value, type, spec, compareValue, regex);
    }
    public static ProtocolVersion getProtocolVersion(final HttpParams params) {
        requireNonNullArg(params, "HTTP parameters");
        // An absent value falls back to HTTP/1.1; a value of any other type throws
        // ClassCastException.
        final Object param = params.getParameter("http.protocol.version");
        if (param == null) {
            return HttpVersion.HTTP_1_1;
        }
        return (ProtocolVersion) param;
    }
    public static String getProcessName() {
        // Looks up the running process whose pid equals this one and caches its name. If none
        // matches, the cache stays null and the lookup is repeated on the next call. Any Throwable
        // is handed to ExceptionUtil.exceptionThrow.
        if (TextUtils.isEmpty(cachedProcessName)) {
            try {
                int pid = android.os.Process.myPid();
                Context context = ObtarenUtil.getContext().getApplicationContext();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcessInfoList) {
                    if (procInfo.pid == pid) {
                        cachedProcessName = procInfo.processName;
                        break;
                    }
                }
            } catch (Throwable e) {
                ExceptionUtil.exceptionThrow(e);
            }
        }
        return cachedProcessName;
    }
    public static int getScreenHeight(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        // Without a window manager, or when it reports 0, the result is 2400 dp in pixels, for
        // example 4800 at density 2.
        if (dm.heightPixels == 0) {
            dm.heightPixels = dpToPx(ctx, 2400);
        }
        return dm.heightPixels;
    }
    public static String getCacheFilePath(Context context, String dirName, String fileName) {
        // Only builds the path "<cache dir>/<dirName>/<fileName>"; it neither checks nor creates
        // the directory. Either name being null gives null.
        if (dirName == null || fileName == null) {
            return null;
        }
        final File dirFile = new File(context.getCacheDir(), dirName);
        return dirFile.getPath() + File.separator + fileName;
    }
    public static int getScreenWidth(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        // Same fallback as getScreenHeight, with 1080 dp: 2160 px at density 2.
        if (dm.widthPixels == 0) {
            dm.widthPixels = dpToPx(ctx, 1080);
        }
        return dm.widthPixels;
    }
    /**
     * 通过post向url请求，并返回请求到的数据
     * @param source  SDK源，eg：js，android，ios的枚举名称
     */
    public static String postRequestHttps(Context context, String url, String data, String source, Map<String, String> headers) {
        // Sends data as the POST body over HTTPS with 20-second connect and read timeouts. Returns
        // the body of a 200 response, or null for any other status or any Throwable; the failure
        // is logged rather than thrown.
        ANSLog.i("RequestUtils", "postRequestHttps");

        HttpsURLConnection conn = null;
        OutputStream out = null;
        try {
            //使用URL创建Http请求
            URL mURL = new URL(url);
            //使用URL.openConnection创建链接
            conn = (HttpsURLConnection) mURL.openConnection();
            //设置SSLSocketFactory
            if (CommonUtils.getSSLSocketFactory(context) != null) {
                ANSLog.i("RequestUtils", "setSSLSocketFactory");
                // The factory is looked up twice. When it is null, only a custom hostname verifier
                // is set and the platform socket factory stays in use.
                conn.setSSLSocketFactory(CommonUtils.getSSLSocketFactory(context));
            } else {//手动验证域名
                ANSLog.i("RequestUtils", "setHostnameVerifier");
                conn.setHostnameVerifier(new DefaultHostnameVerifier());
            }
            //设置允许输入输出
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //设置不用缓存
            conn.setUseCaches(false);
            //设置传递方式
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000); // 设置连接超时
            conn.setReadTimeout(20000);
            conn.setRequestProperty("spv", source);

            // Caller headers are applied after "spv", so a header named "spv" replaces the source
            // value.
            if(headers != null && !headers.isEmpty()){
                Iterator<String> iterator = headers.keySet().iterator();
                while(iterator.hasNext()){
                    String key = iterator.next();

                    String value = headers.get(key);
                    conn.setRequestProperty(key,value);
                }
            }
            conn.connect();


            //发送请求参数
            if (!TextUtils.isEmpty(data)) {
                out = conn.getOutputStream();
                out.write(data.getBytes("UTF-8"));
            }

            //判断请求是否成功
            int code = conn.getResponseCode();
            if (code == HttpsURLConnection.HTTP_OK) {
                return CommonUtils.readStream(conn.getInputStream());
            } else {
                ANSLog.e("post data fail: " + code);
            }
        } catch (Throwable e) {
            ExceptionUtil.exceptionPrint(e);
        } finally {
            // disconnect runs before the output stream is closed, and every close failure is only
            // logged.
            if (conn != null) {
                conn.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                    ExceptionUtil.exceptionPrint(e);
                }
            }
        }
        return null;
    }

    public static String postRequest(String url, String data, String source, Map<String, String>headers) {
        // Returns "" when the response is not 200 or a Throwable occurs, except that status 413
        // returns the string "413". On success the full body is decoded as UTF-8. getOutputStream
        // opens the connection, so no explicit connect call is made.
        String result = "";
        InputStream inputStream = null;
        ByteArrayOutputStream bop = null;
        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("spv", source);
            if(headers != null && !headers.isEmpty()){
                Iterator<String> iterator = headers.keySet().iterator();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = headers.get(key);
                    urlConnection.setRequestProperty(key,value);
                }
            }

            PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
            printWriter.print(data);
            printWriter.flush();
            printWriter.close();

            int statusCode = urlConnection.getResponseCode();
            // The status is read a second and third time from the same connection, which returns
            // the stored code rather than a new request.
            if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
                ANSLog.e("post data fail: " + statusCode);
                if (413 == urlConnection.getResponseCode()) {
                    result = "413";
                }
                return result;
            }
            inputStream = urlConnection.getInputStream();
            bop = new ByteArrayOutputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bop.write(buffer, 0, bytesRead);
            }
            bop.flush();
            result = bop.toString("utf-8");
        } catch (Throwable e) {
            ExceptionUtil.exceptionPrint(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    ExceptionUtil.exceptionPrint(e);
                }
            }

            if (bop != null) {
                try {
                    bop.close();
                } catch (Throwable e) {
                    ExceptionUtil.exceptionPrint(e);
                }
            }
        }
        return result;
    }

    /**
     * Combines a hash value with the hash code of an object ({@code null} counts as 0).
     */
    public static int hashCombine(int seed, Object value) {
        // With seed = 17 and "a", whose hash is 97, the result is 17 * 37 + 97 = 726. A null value
        // adds 0.
        return seed * 37 + ((value != null) ? value.hashCode() : 0);
    }
    public static List<View> findMatchingViews(View root, EventPath event, boolean skipTopIndex, boolean childPath) {
        View fix = null;
        // With steps present, an empty step list at start index 0 means root itself; otherwise
        // findVisualTarget finds the one view, and no view found returns null.
        if (event.steps != null) {
            if (event.startIndex == 0 && event.steps.isEmpty()) {
                fix = root;
            } else {
                fix = findVisualTarget(root, event.steps, skipTopIndex, childPath);
            }
            if (fix == null) {
                return null;
            }
        }
        if (fix != null) {
            // A single located view must satisfy every matcher. The result is then a one-element
            // list, or null when any matcher fails.
            if (event.matchers != null && !event.matchers.isEmpty()) {
                for (ValueMatcher bind : event.matchers)
                    if (!bind.matches(fix)) return null;
            }
            List<View> views = new ArrayList<View>();
            views.add(fix);
            return views;
        } else {
            // Without steps the whole tree is searched. Without matchers the result is null,
            // otherwise a list that may be empty.
            List<View> list = null;
            if (event.matchers != null && (!event.matchers.isEmpty())) {
                list = new ArrayList<View>();
                collectMatchingViews(root, event.matchers, list);
            }
            return list;
        }
    }
    public static byte[] hexToBytes(String hexString) {
        // Null gives an empty array. An odd trailing character is dropped, so "abc" gives {(byte)
        // 0xab}. Non-hex characters throw NumberFormatException. "ff" parses to 255 and casts to
        // (byte) -1.
        if (hexString == null) {
            return new byte[0];
        }
        int len = hexString.length();
        byte[] retByte = new byte[len / 2];
        // 两个字符表示一个字节，所以字节数组长度是字符串长度除以2
        for (int i = 0; i < retByte.length; i++) {
            retByte[i] = (byte) Integer.parseInt(
                    hexString.substring(i * 2, (i + 1) * 2), 16);
        }
        return retByte;
    }
    public static void createCacheDirectory(Context context, String dirName) {
        if (dirName == null) return;
        // mkdir creates only the last level, which works here because the cache directory already
        // exists. Failure is logged, not thrown.
        final File dirFile = new File(context.getCacheDir(), dirName);
        if (!dirFile.exists()) {
            if (!dirFile.mkdir()) {
                Log.e("b", "[createDirectory] directory is failed to create. path:"
                        + dirFile.getPath());
            }
        }
    }
    public static boolean setFlingEffect(Context context, OverScroller scroller, boolean enabled) {
        if (scroller == null) {
            return false;
        }

        // Works only after initFlingMethod has stored the method. An invoke failure is logged and
        // returns false, just like a missing method.
        if (flingEffectMethod != null) {
            try {
                flingEffectMethod.invoke(scroller, context, enabled);
                return true;
            } catch (Exception e) {
                Log.e("FlingEffectHelper", "setSpringEffect e: " + e);
            }
        }

        return false;
    }
    public static void writeCacheFile(Context context, String dirName, String fileName, String data) {
        // Needs the directory from createCacheDirectory; an existing file is overwritten. Any
        // failure, including a null data string, is printed rather than thrown.
        final String path = getCacheFilePath(context, dirName, fileName);
        if (path == null) return;

        BufferedOutputStream outputStream = null;

        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(path));
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public static void collectMatchingViews(View root, List<ValueMatcher> binds, List<View> matchingViews) {
        // Pre-order depth-first walk. A view is added before its descendants, and both a parent
        // and its children can be added. An empty matcher list matches every view.
        if (root == null) return;
        boolean match = true;
        for (ValueMatcher bind : binds) {
            if (!bind.matches(root)){
                match = false;
                break;
            }
        }
        if (match) {
            matchingViews.add(root);
        }

        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            int N = g.getChildCount();
            for (int i = 0; i < N; ++i) {
                View child = g.getChildAt(i);
                collectMatchingViews(child, binds, matchingViews);
            }
        }
    }
    /**
     * 初始化
     */
    public static boolean initFlingMethod() {
        boolean result = false;
        try {
            // Looks up the public OverScroller.setFlingEffect(Context, boolean). Where the
            // platform lacks it, false is returned and the field keeps its previous value.
            Class<?> cls = Class.forName("android.widget.OverScroller");
            flingEffectMethod = cls.getMethod("setFlingEffect", Context.class, boolean.class);

            result = true;
        } catch (Exception e) {
            Log.e("FlingEffectHelper", "initMethod fail e: " + e.getMessage());
        }

        return result;
    }
    public static void logBleDebug(String part, DebugLog.LogKind dbg, Throwable throwable, Object... args) {
        // Forwards to DebugLog.logErrorCaller with the "[BLE]" tag.
        DebugLog.logErrorCaller("[BLE]", part, dbg, throwable, args);
    }

    public static boolean isBlank(final CharSequence chars) {
        // Null, "" and whitespace-only sequences all count as blank.
        if (chars == null) {
            return true;
        }
        for (int i = 0; i < chars.length(); i++) {
            if (!Character.isWhitespace(chars.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isVersionMatch(String version) {
        // Requires exact string equality with the app's version name, so "2.3" does not match
        // "2.3.0". A null version never matches a non-empty name.
        if (TextUtils.isEmpty(cachedVersionName)) {
            cachedVersionName = CommonUtils.getVersionName(ObtarenUtil.getContext());
        }
        return TextUtils.equals(version, cachedVersionName);
    }

    public static boolean isEmui() {
        // Reports true whenever the version property is set to any non-empty value.
        return !TextUtils.isEmpty(getSystemPropertyOrEmpty("ro.build.version.emui", ""));
    }

    public static void logOgscDebug(String part, DebugLog.LogKind dbg, Throwable throwable, Object... args) {
        // Forwards to DebugLog.logErrorCaller with the "[OGSC]" tag.
        DebugLog.logErrorCaller("[OGSC]", part, dbg, throwable, args);
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            // Throws AssertionError even when JVM assertions are disabled, because it uses a plain
            // if instead of assert.
            throw new AssertionError(message);
        }
    }

    public static boolean isEmpty2(CharSequence chars) {
        // Unlike isBlank, whitespace counts as content here: " " is not empty.
        if (chars == null) {
            return true;
        } else return chars.length() == 0;
    }

    /**
     * 读取字节数组中有限长度的整数值(小于等于 2 字节数据)
     *
     * @param length 字节长度
     * @param bytes 字节数组
     * @param order 指定数据在数组中存储的字节顺序
     * @return 整数值
     */

    public static int readUnsigned(byte[] bytes, int length, ByteOrder2 order) {
        // Only the first length bytes are combined. Little-endian reads from the highest index
        // downwards, so {0x34, 0x12} gives 0x1200 + 0x34 = 0x1234. With length 4 and a top byte of
        // 0x80 or more, the int result is negative.
        if (bytes.length < length)
            throw new IllegalArgumentException("byte length is illegal");
        int value = 0;
        if (order == ByteOrder2.LITTLE_ENDIAN) {
            for (int i = length - 1; i >= 0; i--) {
                value = value << 8;
                int tempValue = bytes[i] & 0xFF;
                value += tempValue;
            }
        } else {
            for (int i = 0; i < length; i++) {
                value = value << 8;
                int tempValue = bytes[i] & 0xFF;
                value += tempValue;
            }
        }
        return value;
    }
    public static Uri getSpContentUri(Context context) {
        // Same authority as getAnsContentUri, with the path "sp".
        final String authorities = context.getPackageName() + ".AnsContentProvider";
        return Uri.parse("content://" + authorities + "/"
                + "sp");
    }
    public static boolean isMiui() {
        // Reports true whenever the version-name property is set to any non-empty value.
        return !TextUtils.isEmpty(getSystemPropertyOrEmpty("ro.miui.ui.version.name", ""));
    }
    public static List<String> listCacheFiles(Context context, String dirName) {
        List<String> fileList = new ArrayList<String>();
        if (dirName == null) return fileList;

        final File dirFile = new File(context.getCacheDir(), dirName);

        // Returns bare names, not paths, of the files that CacheFileFilter accepts. A missing
        // directory makes listFiles return null, which gives an empty list.
        final File[] files = dirFile.listFiles(new CacheFileFilter());
        if (files != null) {
            for (File file : files) {
                fileList.add(file.getName());
            }
        }

        return fileList;
    }
    public static void removeCacheFile(Context context, String dirName, String fileName) {
        // A missing file is left alone; a failed delete is only logged.
        final String path = getCacheFilePath(context, dirName, fileName);
        if (path == null) return;

        final File file = new File(path);
        if (file.exists()) {
            if (!file.delete()) {
                Log.e("b", "[removeData] Failed to delete the file. file:" + fileName);
            }
        }
    }
    public static boolean isMediaUri(Uri uri) {
        return uri != null
                && "content".equals(uri.getScheme())
                && "media".equals(uri.getAuthority());
    }
    public static void bindView(final View view, ViewEventArg arg, ViewListener listener) {
        // After the listener takes the argument, it is detached from the view once it has no
        // arguments left.
        if(listener == null) return;
        listener.handleArg(arg);
        if (listener.getArgs().isEmpty()) {
            listener.detach(view);
        }
    }
    public static boolean isStaleCheckEnabled(final HttpParams params) {
        // Defaults to true when the key is absent.
        requireNonNullArg(params, "HTTP parameters");
        return params.getBooleanParameter("http.connection.stalecheck", true);
    }
    public static void logBleWarning(String part, DebugLog.LogKind dbg, Throwable throwable, Object... args) {
        // Forwards to DebugLog.logWarnCaller with the "[BLE]" tag.
        DebugLog.logWarnCaller("[BLE]", part, dbg, throwable, args);
    }
    public static boolean isValidSize(int width, int height){
        // Integer.MIN_VALUE in either dimension is rejected. The upper bounds are inclusive, so
        // 512x384 passes and 513x1 fails. Other negative values are not rejected.
        if(width == Integer.MIN_VALUE || height == Integer.MIN_VALUE||
                width > 512 || height > 384){
            return false;
        }
        return true;
    }

    public static void logOgscWarning(String part, DebugLog.LogKind dbg, Throwable throwable, Object... args) {
        // Forwards to DebugLog.logWarnCaller with the "[OGSC]" tag.
        DebugLog.logWarnCaller("[OGSC]", part, dbg, throwable, args);
    }
    /***
     * 创建Uint33项的Format
     *
     * @param index
     * @return
     */
    public static ErrorInfo createUint33Format(int index) {
        // Passes 8589934592, which is 2^33, and the index to a constructor whose type must be
        // assignable to ErrorInfo.
        return new FirestoreRestClient(8589934592L, index);
    }

	public static String bytesToHexString(byte[] bytes) {
		// Gives the same output as bytesToHex: two lowercase digits per byte, null for null, ""
		// for an empty array.
		if (bytes == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			String hexStr = Integer.toHexString(0xFF & bytes[i]);
			if (hexStr.length() == 1) {
				sb.append("0");
			}
			sb.append(hexStr);
		}
		return sb.toString();
	}

    /***
     * 创建Zero项的Format
     *
     * @param index
     * @return
     */
    public static ErrorInfo createZeroFormat(int index) {
		// Passes 0 and the index to the ErrorInfo constructor.
		return new ErrorInfo(0L, index);
    }
}
