/*
 * Static helpers for the app: trace checks, zip extraction, pixel and density conversion, date
 * formatting, RecyclerView scrollbar math, colour blending, BLE advertisement parsing, preference
 * reads, and setup of the analytics agent and the REST client. Several methods keep process-wide
 * caches in static fields that are filled on first use: the trace method, the device type, the
 * canvas barrier methods and the API service. The property checks talk to each other and to their
 * callers only through PropertyCheckState. validateProperties resets its code to 200, the
 * reflective checkers and the length checks overwrite code and message, and reportPropertyStatus
 * logs whatever is left. The identity getters move a value found in the SDK id file into shared
 * preferences and blank the file entry, so later reads come from preferences. apiService is built
 * when the class loads, so the first call to any helper also builds the HTTP client.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Trace;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.card.animation.AppLog;
import app.ipc.PropertyCheckState;
import app.ipc.PropertyRules;
import app.net.gson.GsonConverterFactory;
import app.network.api.AccessTokenInterceptor;
import app.network.api.ApiService;
import app.network.api.DateDeserializer;
import app.network.api.HttpLogger;
import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

import com.obtaren.ObtarenAgent;
import com.obtaren.ObtarenConfig;
import com.obtaren.EncryptEnum;
import com.obtaren.process.AgentProcess;
import com.obtaren.utils.ANSLog;
import com.obtaren.utils.ObtarenUtil;
import com.obtaren.utils.CommonUtils;
import com.obtaren.utils.ExceptionUtil;
import com.obtaren.utils.SharedUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.parser.AnimatableValueParser;
import com.airbnb.lottie.parser.moshi.JsonReader;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;

public final class ObtarenUtils {
    /**
     * Value of the hidden Trace.TRACE_TAG_APP field, read once by reflection in isTraceTagEnabled
     * and passed to isTagEnabled on every later call.
     */
    public static long traceTagApp;
    /**
     * Cached reflective handle to Trace.isTagEnabled(long). While it is null, isTraceTagEnabled
     * first tries the public Trace.isEnabled().
     */
    public static Method isTagEnabledMethod;
    /**
     * Result of getDeviceType. Once set it is never empty, so later calls return it without
     * reflection.
     */
    public static String deviceTypeCache;

    /**
     * Tries the public Trace.isEnabled() first. If the running platform lacks it,
     * NoSuchMethodError or NoClassDefFoundError sends control to the reflective path. Once that
     * path has cached its method, every later call skips straight to reflection because the cached
     * field is non-null.
     */
    @SuppressLint("NewApi")
    public static boolean isTraceTagEnabled() {
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // fall back to reflection below
        }
        try {
            if (isTagEnabledMethod == null) {
                // TRACE_TAG_APP and isTagEnabled are hidden members, so they are read once here
                // and kept in the static fields.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", new Class[]{Long.TYPE});
            }
            return ((Boolean) isTagEnabledMethod.invoke(null, new Object[]{Long.valueOf(traceTagApp)})).booleanValue();
        } catch (Exception e) {
            // InvocationTargetException wraps what isTagEnabled itself threw: runtime exceptions
            // are rethrown unchanged and anything else is wrapped in RuntimeException. Other
            // reflection failures are logged and answer false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return false;
        }
    }

    /**
     * Moves the PointF property of target along path. No TypeConverter is given because the
     * property already takes PointF values, the type the path supplies.
     */
    public static <T> ObjectAnimator createPathAnimator(T target, Property<T, PointF> property, Path path) {
        return ObjectAnimator.ofObject(target, property, null, path);
    }

    /**
     * Extracts every entry of the stream below targetDir, creating parent folders as needed and
     * overwriting files that already exist. Entries whose canonical path falls outside the target
     * folder are skipped silently. Closing the zip stream at the end also closes the caller's
     * inputStream.
     */
    public static void unzipToDirectory(InputStream inputStream, String targetDir) throws IOException {
        int read;

        final ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            final File file = new File(targetDir);
            // File.delete removes only a plain file or an empty directory. An existing non-empty
            // folder stays, and entries are written into it over any files with the same names.
            if (file.exists()) {
                file.delete();
            }
            // entries must not be written outside the target directory
            final String rootPath = file.getCanonicalPath() + File.separator;
            for (ZipEntry nextEntry = zipInputStream.getNextEntry(); nextEntry != null; nextEntry = zipInputStream.getNextEntry()) {

                final String name = nextEntry.getName();
                if (nextEntry.isDirectory()) {
                    // Directory entry names end in '/', so the last character is dropped: "a/b/"
                    // becomes "a/b".
                    final String dirName = name.substring(0, name.length() - 1);
                    final File dirFile = new File(targetDir + File.separator + dirName);
                    // The trailing separator on both sides lets the root itself pass, while a
                    // sibling such as root + "x" fails the prefix test.
                    if (!(dirFile.getCanonicalPath() + File.separator).startsWith(rootPath)) {
                        continue;
                    }
                    dirFile.mkdirs();
                } else {
                    AppLog.error("ZIP", targetDir + File.separator + name);
                    final File outFile = new File(targetDir + File.separator + name);
                    // A file's canonical path must lie under rootPath. An entry named "../x"
                    // resolves above it and is skipped.
                    if (!outFile.getCanonicalPath().startsWith(rootPath)) {
                        continue;
                    }
                    if (!outFile.exists()) {
                        AppLog.error("ZIP", "Create the file:" + targetDir + File.separator + name);
                        // Entries can arrive before their directory entries, or with none at all,
                        // so the parent folders are made here.
                        outFile.getParentFile().mkdirs();
                        outFile.createNewFile();
                    }
                    final FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                    try {
                        final byte[] buffer = new byte[1024];
                        while (true) {
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the whole archive, so the outer loop then moves on to the next
                            // entry.
                            read = zipInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            fileOutputStream.flush();
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Deletes children depth-first before the folder itself, since File.delete fails on a
     * non-empty directory. A path that does not exist is left alone.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            for (int i = 0; i < listFiles.length; i++) {
                deleteRecursively(listFiles[i]);
            }
        } else if (!file.exists()) {
            return;
        }
        file.delete();
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input: 10 dp at
     * density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) ((((float) dp) * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Returns the list the caller must store back, since a null argument is replaced by a new
     * list. Equality is by equals(), so an item already present is not added twice.
     */
    public static <T> ArrayList<T> addUnique(ArrayList<T> arrayList, T item) {
        if (arrayList == null) {
            arrayList = new ArrayList<>();
        }
        if (!arrayList.contains(item)) {
            arrayList.add(item);
        }
        return arrayList;
    }

    /**
     * Removes the first element equal to item. A list left empty comes back as null, the same
     * state addUnique accepts, so callers must keep the returned reference.
     */
    public static <T> ArrayList<T> removeFromList(ArrayList<T> arrayList, T item) {
        if (arrayList != null) {
            arrayList.remove(item);
            if (arrayList.isEmpty()) {
                arrayList = null;
            }
        }
        return arrayList;
    }

    /**
     * Fills the config before init hands it to the agent. Debug mode is set before init, while the
     * upload address, automatic collection, upload network type and the "enventsource" super
     * property are applied to the agent after init.
     */
    public static void initObtaren(Context context) {
        ObtarenAgent.setDebugMode(context, 0);
        ObtarenConfig config = new ObtarenConfig();
        config.setAppKey("YOUR_APP_KEY");
        config.setChannel("MAIN");
        config.setAutoProfile(true);
        config.setAutoInstallation(true);
        config.setEncryptType(EncryptEnum.AES_CBC);
        config.setAllowTimeCheck(true);
        config.setMaxDiffTimeInterval(300L);
        config.setAutoHeatMap(true);
        config.setAutoTrackPageView(true);
        config.setAutoTrackFragmentPageView(true);
        config.setAutoTrackClick(true);
        ObtarenAgent.init(context, config);
        ObtarenAgent.setUploadURL(context, "https://analytics.example");
        ObtarenAgent.setAutomaticCollection(context, true);
        ObtarenAgent.setUploadNetworkType(255);
        ObtarenAgent.registerSuperProperty(context, "enventsource", "widget_vivo");
    }

    /**
     * Sends the event to the agent first, then writes a debug line. source only labels that log
     * line and is not sent with the event.
     */
    public static void trackEvent(Context context, String eventName, String source) {
        ObtarenAgent.track(context, eventName);
        AppLog.debug("ObtarenUtils", source + ">>>EventName---" + eventName);
    }


    /**
     * Accepts names that start with '$' or a letter, followed by any number of '$', letters,
     * digits or underscores: "page_view" and "$start" match, "1st" and "" do not. There is no
     * length limit, the pattern is compiled on every call, and a null name throws
     * NullPointerException from matcher.
     */
    public static boolean isValidEventName(String eventName) {
        return Pattern.compile("^(^[$a-zA-Z][$a-zA-Z0-9_]{0,})$").matcher(eventName).matches();
    }

    /**
     * A null date, or a pattern that SimpleDateFormat rejects, gives "". Each call builds its own
     * SimpleDateFormat, which is not thread-safe, so no formatter is shared between threads. The
     * default locale and time zone apply.
     */
    public static String formatDate(Date date, String timePattern) {
        if (date == null) return "";
        try {
            return new SimpleDateFormat(timePattern).format(date);
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Formats milliseconds since the epoch. An invalid pattern yields "" rather than an exception.
     */
    public static String formatTime(long timestamp, String timePattern) {
        try {
            return new SimpleDateFormat(timePattern).format(new Date(timestamp));
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * 转换为时间戳
     */
    public static long parseTimestamp(String timestamp, String timePattern) {
        // Null or empty text gives -1.
        if (TextUtils.isEmpty(timestamp)) return -1;

        // parse with a ParsePosition returns null instead of throwing when nothing matches, so
        // unparseable text also gives -1. Text after a successful match is ignored. A malformed
        // pattern still throws IllegalArgumentException from the SimpleDateFormat constructor,
        // which is not caught here.
        Date date = new SimpleDateFormat(timePattern).parse(timestamp,
                new ParsePosition(0));
        if (date != null)
            return date.getTime();

        return -1;
    }

    /**
     * Unlike parseTimestamp, empty text, a ParseException and a bad pattern all give null here,
     * because every exception is caught.
     */
    public static Date parseDate(String timestamp, String timePattern) {
        if (TextUtils.isEmpty(timestamp)) return null;
        try {
            return new SimpleDateFormat(timePattern).parse(timestamp);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Hides the middle of a string for logging. Five or more characters keep the first two and
     * last two around "**": "abcdef" gives "ab**ef". Three or four keep the first and the
     * second-to-last character around "*": "abcd" gives "a*c" and "abc" gives "a*b". Two
     * characters give the first one plus "*", one gives "*", and null or empty come back
     * unchanged.
     */
    public static String maskString(String str) {
        if (TextUtils.isEmpty(str)){
            return str;
        }
        StringBuilder sb=new StringBuilder();
        int length=str.length();
        if (length >=5) {
            sb.append(str.substring(0,2));
            sb.append("**");
            sb.append(str.substring(str.length() - 2));
        }else{
            switch (length){
                case 4:
                case 3:
                    if (str.length()>=3){
                        sb.append(str.substring(0,1));
                        sb.append("*");
                        sb.append(str.substring(str.length()-2,str.length()-1));
                    }
                    break;
                case 2:
                    sb.append(str.substring(0,1));
                    sb.append("*");
                    break;
                case 1:
                    sb.append("*");
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Picks a target density from the device's stable density and applies it to both the app's and
     * the system Resources. A stable density of 440 dpi is always replaced by 480. Otherwise
     * nothing happens when the current density already equals the stable one. If it does not, a
     * screen whose shorter side is 1440 px gets 640, and any other screen is reset to the stable
     * value.
     */
    public static void adjustDensity(Context context) {
        if (context != null && context.getResources() != null) {
            // DENSITY_DEVICE_STABLE is the device density unaffected by display-size changes,
            // available from API 24.
            int defaultDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            AppLog.info("LINGXIAOMING", "defaultDensityDpi:" + defaultDensityDpi);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (defaultDensityDpi == 440) {
                defaultDensityDpi = 480;
            } else if (displayMetrics.densityDpi == defaultDensityDpi) {
                return;
            } else {
                if (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) == 1440) {
                    defaultDensityDpi = 640;
                }
            }
            setDisplayDensity(context, defaultDensityDpi);
            setSystemDensity(context, defaultDensityDpi);
        }
    }

    /**
     * Edits the configuration taken from the app's Resources, then pushes it back with
     * updateConfiguration. screenWidthDp is recomputed to match: 1080 px wide at 480 dpi gives
     * 1080 / 3 = 360 dp.
     */
    public static void setDisplayDensity(Context context, int density) {
        AppLog.info("LINGXIAOMING", "density:" + density);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Configuration configuration = context.getResources().getConfiguration();
        configuration.densityDpi = density;
        configuration.screenWidthDp = (int) (displayMetrics.widthPixels / (density / 160.0F));
        context.getResources().updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Same steps as setDisplayDensity, but on Resources.getSystem(). The width still comes from
     * the app context's display metrics.
     */
    public static void setSystemDensity(Context context, int density) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Configuration configuration = Resources.getSystem().getConfiguration();
        configuration.densityDpi = density;
        configuration.screenWidthDp = (int) (displayMetrics.widthPixels / (density / 160.0F));
        Resources.getSystem().updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Returns 0 when there are no children, state.getItemCount() is 0, or either child is null. Without
     * smoothing, the count of positions spanned: positions 3 and 7 give 5. With smoothing, the
     * pixel span, capped at orientation.getTotalSpace().
     */
    public static int computeScrollbarExtent(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild,
            RecyclerView.LayoutManager layoutManager, boolean smoothScrollbar) {
        // Shared guard of the three scrollbar methods: no laid-out children, no items, or a
        // missing child gives 0.
        if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbar) {
                return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
            }
            // Decorated edges include margins and item decorations, so the span covers everything
            // drawn from the first child to the last.
            int extent = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild);
            return Math.min(orientation.getTotalSpace(), extent);
        }
        return 0;
    }

    /**
     * With reverseLayout, items are counted after the larger position: state.getItemCount() of 20 and a
     * larger position of 7 give 12. With smoothing, that count times the average pixel size per
     * visible item, plus the start child's offset from orientation.getStartAfterPadding(): 3 items at 100 px each
     * gives 300 plus that offset.
     */
    public static int computeScrollbarOffset(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild,
            RecyclerView.LayoutManager layoutManager, boolean smoothScrollbar, boolean reverseLayout) {
        if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
            // startChild and endChild may come in either order, so the smaller and larger
            // positions are taken rather than assuming start comes first.
            int minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
            int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
            int itemsBefore;
            if (reverseLayout) {
                itemsBefore = Math.max(0, state.getItemCount() - maxPosition - 1);
            } else {
                // Without reverseLayout, the count of items before is simply the smaller visible
                // position: 4 means four items above.
                itemsBefore = Math.max(0, minPosition);
            }
            if (!smoothScrollbar) {
                return itemsBefore;
            }
            // The last term shifts the result by how far the start child has scrolled past the
            // padding: with a start-after-padding of 0 and a decorated start of -40, 40 px is
            // added.
            return Math.round(itemsBefore * ((float) Math.abs(orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild))
                    / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1))
                    + (orientation.getStartAfterPadding() - orientation.getDecoratedStart(startChild)));
        }
        return 0;
    }

    /**
     * With smoothing, the average pixel size per visible item times state.getItemCount(): 100 px and 20 give
     * 2000.
     */
    public static int computeScrollbarRange(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild,
            RecyclerView.LayoutManager layoutManager, boolean smoothScrollbar) {
        if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbar) {
                return state.getItemCount();
            }
            // The int cast truncates the float product: 201 px over 2 visible items averages
            // 100.5, and 3 items give 301.5, returned as 301.
            return (int) ((float) (orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild))
                    / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1) * state.getItemCount());
        }
        return 0;
    }

    /**
     * Reads float keyframes as stored, with no density scaling, exactly as createScalableKeyframes
     * does with false.
     */
    public static AnimatableFloatValue createFloatKeyframes(JsonReader reader, LottieComposition composition) throws IOException {
        return AnimatableValueParser.parseFloat(reader, composition, false);
    }

    /**
     * Same parse with scaling on, so values written in dp come out in pixels.
     */
    public static AnimatableFloatValue createDefaultKeyframes(JsonReader reader, LottieComposition composition) throws IOException {
        return createScalableKeyframes(reader, composition, true);
    }

    /**
     * scaleByDensity scales the values by the screen density; otherwise keyframes are read at scale 1.
     */
    public static AnimatableFloatValue createScalableKeyframes(JsonReader reader, LottieComposition composition, boolean scaleByDensity) throws IOException {
        return AnimatableValueParser.parseFloat(reader, composition, scaleByDensity);
    }

    /**
     * Width of the current display metrics in pixels, so it follows the present orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Inverse of dpToPx with the same +0.5 rounding: 28 px at density 2.75 gives 10.18 + 0.5,
     * truncated to 10.
     */
    public static int pxToDp(Context context, int px) {
        return (int) ((((float) px) / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * A value found in the SDK id file wins. It is copied into shared preferences and the file
     * entry is blanked, so later calls read preferences. When neither source holds a value, a
     * random UUID is created and saved, so later calls return that same value.
     */
    public static String getOrCreateUuid() {
        String deviceId = CommonUtils.getIdFile(ObtarenUtil.getContext(), "uuid");
        if (!TextUtils.isEmpty(deviceId)) {
            SharedUtil.setString(ObtarenUtil.getContext(), "uuid", deviceId);
            CommonUtils.setIdFile(ObtarenUtil.getContext(), "uuid", "");
        } else {
            deviceId = SharedUtil.getString(ObtarenUtil.getContext(), "uuid", "");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = String.valueOf(UUID.randomUUID());
                SharedUtil.setString(ObtarenUtil.getContext(), "uuid", deviceId);
            }
        }
        return deviceId;
    }

    /**
     * Same migration from the id file to preferences as getOrCreateUuid, but nothing is generated:
     * with no stored value the result is "".
     */
    public static String getAliasId() {
        String idValue = CommonUtils.getIdFile(ObtarenUtil.getContext(), "aliasId");
        if (!TextUtils.isEmpty(idValue)) {
            SharedUtil.setString(ObtarenUtil.getContext(), "aliasId", idValue);
            CommonUtils.setIdFile(ObtarenUtil.getContext(), "aliasId", "");
        } else {
            idValue = SharedUtil.getString(ObtarenUtil.getContext(), "aliasId", "");
        }
        return idValue;
    }

    /**
     * An empty alias removes the stored key. The id-file entry is blanked in both cases, so an
     * older value there cannot replace this one on the next getAliasId.
     */
    public static void setAliasId(String aliasId) {
        if (!TextUtils.isEmpty(aliasId)) {
            SharedUtil.setString(ObtarenUtil.getContext(), "aliasId", aliasId);
        } else {
            SharedUtil.remove(ObtarenUtil.getContext(), "aliasId");
        }
        CommonUtils.setIdFile(ObtarenUtil.getContext(), "aliasId", "");
    }

    /**
     * Returns "" when neither the id file nor preferences hold a value. As in getAliasId, a value
     * found in the file is moved into preferences first.
     */
    public static String getDistinctId() {
        String value = CommonUtils.getIdFile(ObtarenUtil.getContext(), "distinctId");
        if (!TextUtils.isEmpty(value)) {
            SharedUtil.setString(ObtarenUtil.getContext(), "distinctId", value);
            CommonUtils.setIdFile(ObtarenUtil.getContext(), "distinctId", "");
        } else {
            value = SharedUtil.getString(ObtarenUtil.getContext(), "distinctId", "");
        }
        return value;
    }

    /**
     * Prefers the distinct id. Only when it is empty does this fall back to getOrCreateUuid, which
     * may create and store a new UUID.
     */
    public static String getDistinctIdOrUuid() {
        String distinctId = getDistinctId();
        return TextUtils.isEmpty(distinctId) ? getOrCreateUuid() : distinctId;
    }

    /**
     * Stores the id in preferences, or removes the key when the id is null or empty.
     */
    @Deprecated
    public static void setOriginalId(String id) {
        if (!TextUtils.isEmpty(id)) {
            SharedUtil.setString(ObtarenUtil.getContext(), "originalId", id);
        } else {
            SharedUtil.remove(ObtarenUtil.getContext(), "originalId");
        }
    }

    /**
     * sRGB decoding curve: values up to 0.04045 are scaled linearly, and higher ones follow the
     * 2.4 power. An input of 0.5 gives about 0.214.
     */
    public static float srgbToLinear(float srgb) {
        return srgb <= 0.04045f ? srgb / 12.92f : (float) Math.pow((srgb + 0.055f) / 1.055f, 2.4f);
    }

    /**
     * Inverse of srgbToLinear: 0.5 in linear light encodes to about 0.735, the value blendColors
     * turns into 188.
     */
    public static float linearToSrgb(float linear) {
        return linear <= 0.0031308f ? linear * 12.92f : (float) (Math.pow(linear, 1.0f / 2.4f) * 1.055f - 0.055f);
    }

    /**
     * fraction is the share of endColor: 0 gives startColor, 1 gives endColor. Alpha is interpolated directly; red, green and
     * blue are mixed in linear light and re-encoded. Black and white at 0.5 give about 0.735 ×
     * 255, rounded to 188, not 128. Keep fraction within 0..1, or a channel can leave 0..255 and spill
     * into the next byte.
     */
    public static int blendColors(float fraction, int startColor, int endColor) {
        // Equal colours return at once, which keeps them exactly unchanged instead of passing them
        // through two float conversions.
        if (startColor == endColor) {
            return startColor;
        }
        // Channels are read from ARGB by shifting, then masking with 255, so the sign bit of an
        // opaque colour does not leak into alpha.
        float startAlpha = ((float) ((startColor >> 24) & 255)) / 255.0f;
        float startRed = srgbToLinear(((float) ((startColor >> 16) & 255)) / 255.0f);
        float startGreen = srgbToLinear(((float) ((startColor >> 8) & 255)) / 255.0f);
        float startBlue = srgbToLinear(((float) (startColor & 255)) / 255.0f);
        float endRed = srgbToLinear(((float) ((endColor >> 16) & 255)) / 255.0f);
        float endGreen = srgbToLinear(((float) ((endColor >> 8) & 255)) / 255.0f);
        float endBlue = srgbToLinear(((float) (endColor & 255)) / 255.0f);
        // Alpha stays in its stored scale. Only red, green and blue go through the linear-light
        // conversion.
        float alpha = (((float) ((endColor >> 24) & 255)) / 255.0f - startAlpha) * fraction + startAlpha;
        float red = (endRed - startRed) * fraction + startRed;
        float green = (endGreen - startGreen) * fraction + startGreen;
        float blue = (endBlue - startBlue) * fraction + startBlue;
        float encodedRed = linearToSrgb(red) * 255.0f;
        float encodedGreen = linearToSrgb(green) * 255.0f;
        float encodedBlue = linearToSrgb(blue) * 255.0f;
        // An alpha of 255 shifted left by 24 sets the sign bit, so opaque results are negative
        // ints, as ARGB colour ints normally are.
        return (Math.round(255.0f * alpha) << 24) |
                Math.round(encodedRed) << 16 |
                Math.round(encodedGreen) << 8 |
                (Math.round(encodedBlue));
    }

    /**
     * Calls the hidden SystemProperties.getBoolean through reflection on every call, with no
     * cache. Any failure, including a missing class or blocked access, is logged and returns def.
     */
    public static boolean getBooleanSystemProperty(String property, boolean def) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getDeclaredMethod("getBoolean", String.class, Boolean.TYPE);
            method.setAccessible(true);
            return ((Boolean) method.invoke(null, property, def)).booleanValue();
        } catch (Exception e) {
            AppLog.warning("ReflectionUnit", "getBooleanSystemProperties exception, e = " + e);
            return def;
        }
    }

    /**
     * Only a String array is accepted; any other value sets code 201 with the supported-types
     * message. An array of at most 100 entries, empty included, is checked entry by entry. A
     * longer array sets 201 and its entries are left unchecked.
     */
    public static void checkPropertyValue(Object value) {
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            boolean withinLimit = false;
            if (100 >= ((long) values.length)) {
                withinLimit = true;
            }
            if (withinLimit) {
                // Entries longer than 255 characters set code 202 and are replaced in the caller's
                // own array by the result of truncateValue, so this check changes its input.
                for (int j = 0; j < values.length; j++) {
                    String entry = values[j];
                    if (!isValidValueLength(entry)) {
                        setLengthError(entry);
                        values[j] = truncateValue(entry);
                    }
                }
                return;
            }
            PropertyCheckState.code = 201;
            PropertyCheckState.message = " The length of the property value array needs to be 1-100!";
            return;
        }
        PropertyCheckState.code = 201;
        PropertyCheckState.message = "Property value invalid, support type: String/Number/boolean/String collection/String array!";
    }

    /**
     * Null and empty count as valid. Otherwise up to 255 characters pass and 256 fail.
     */
    public static boolean isValidValueLength(String value) {
        return TextUtils.isEmpty(value) || 255 >= value.length();
    }

    /**
     * The value is shortened by truncateForLog, so a long value shows only its first 30 characters
     * plus "....". Code 202 is the value validateProperties looks for before it applies
     * fixedValue.
     */
    public static void setLengthError(String value) {
        String message = "The length of the property value string [" + truncateForLog(value) + "] needs to be 1-255!";
        PropertyCheckState.code = 202;
        PropertyCheckState.message = message;
    }

    /**
     * More than 100 items sets 201 and returns before any item is checked. Otherwise, String items
     * longer than 255 characters set 202 and are replaced in place with list.set, so the list must
     * allow set. Any non-String item, null included, sets 203 and the loop goes on, so the code
     * and message left behind belong to the last problem found.
     */
    public static void checkPropertyList(List<Object> list) {
        String invalidTypeMessage = "Property value invalid, support type: String/Number/boolean/String collection/String array!";
        if (list.size() > 100) {
            PropertyCheckState.code = 201;
            PropertyCheckState.message = " The length of the property value array needs to be 1-100!";
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof String) {
                String stringValue = String.valueOf(item);
                if (!isValidValueLength(stringValue)) {
                    setLengthError(stringValue);
                    list.set(i, truncateValue(stringValue));
                }
            } else {
                PropertyCheckState.code = 203;
                PropertyCheckState.message = invalidTypeMessage;
            }
        }
    }

    /**
     * Strings over 8192 characters become the first 8191 plus "$", 8192 in total, so 10000
     * characters give 8192. A string of exactly 8192 characters, a shorter one, or null comes back
     * unchanged.
     */
    public static String truncateValue(String value) {
        if (value != null && 8192 < value.length()) {
            return value.substring(0, 8191) + "$";
        }
        return value;
    }

    /**
     * Cuts to 30 characters and appends "....", so a 40-character value logs as 34 characters.
     */
    public static String truncateForLog(String value) {
        if (!CommonUtils.isEmpty(value) && 30 < value.length()) {
            return value.substring(0, 30) + "....";
        }
        return value;
    }

    /**
     * A value that CommonUtils.isEmpty judges non-empty and that has at most 255 characters
     * passes. A failure sets 201, and callers read PropertyCheckState for the reason.
     */
    public static boolean isValidId(String id) {
        if (!CommonUtils.isEmpty(id) && id.length() <= 255) {
            return true;
        }
        PropertyCheckState.code = 201;
        PropertyCheckState.message = " The length of the id needs to be 1-255!";
        return false;
    }

    /**
     * A null map is not touched and leaves PropertyCheckState as it was. A non-null map resets
     * fixedValue, message and code to 200 once, before the loop, so the status reported after each
     * key reflects everything checked so far. The result is true on every path; problems surface
     * only through PropertyCheckState and the log.
     */
    public static boolean validateProperties(String apiName, Map<String, Object> map) {
        if (map != null) {
            PropertyCheckState.fixedValue = null;
            PropertyCheckState.message = null;
            PropertyCheckState.code = 200;
            // A maxPropertyCount of 0 means no limit. Exceeding a non-zero limit is only logged:
            // the map is still checked and kept whole.
            if (!(PropertyRules.maxPropertyCount == 0 || PropertyRules.maxPropertyCount >= ((long) map.size()))) {
                logSetFailed(apiName, " The length of the property key-value pair needs to be 1-100!");
            }
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object value = map.get(key);
                // Removing through the iterator is what allows dropping the null key during the
                // walk. A direct map.remove during iteration fails fast on a HashMap.
                if (key == null) {
                    it.remove();
                    PropertyCheckState.code = 201;
                    PropertyCheckState.message = " Key can not be empty!";
                } else {
                    // Key checkers run first; when they return 201, the short-circuit || skips the
                    // value checkers. When neither returns 201 and a checker left code 202 with a
                    // non-empty fixedValue, that value replaces the entry. A put on an existing
                    // key is not a structural change, so the iteration continues.
                    if (!(201 == applyReflectedProperties(key, PropertyRules.keyCheckers)
                            || 201 == applyReflectedProperties(value, PropertyRules.valueCheckers))) {
                        if (PropertyCheckState.code == 202 && !TextUtils.isEmpty(PropertyCheckState.fixedValue)) {
                            map.put(key, PropertyCheckState.fixedValue);
                            PropertyCheckState.fixedValue = null;
                        }
                    }
                }
                reportPropertyStatus(apiName);
            }
        }
        return true;
    }

    /**
     * For "profileUnset" the state is forced back to success without logging, so callers see 200
     * whatever the checks found. Any other api name logs the current message when the code is not
     * 200.
     */
    public static void reportPropertyStatus(String apiName) {
        if ("profileUnset".equals(apiName)) {
            PropertyCheckState.code = 200;
            PropertyCheckState.message = null;
        } else if (PropertyCheckState.code != 200) {
            logSetFailed(apiName, PropertyCheckState.message);
        }
    }

    // each entry names a checker method that is called reflectively with property
    public static int applyReflectedProperties(Object property, JSONArray checkers) {
        // A null checker list returns 202 without running anything. Each checker is invoked with
        // the property as its single Object argument and reports only by writing
        // PropertyCheckState. The returned code is therefore whatever the last writer left,
        // possibly carried over from an earlier property.
        if (checkers == null) {
            return 202;
        }
        for (int i = 0; i < checkers.length(); i++) {
            String entry = checkers.optString(i);
            String classPath = CommonUtils.getClassPath(entry);
            CommonUtils.reflexUtils(classPath, CommonUtils.getMethod(entry), new Class[]{Object.class}, property);
        }
        return PropertyCheckState.code;
    }

    /**
     * Adds the pair only when key and value are both non-empty by CommonUtils.isEmpty; an existing
     * entry under key is replaced. Errors from put, such as those from an unmodifiable map, go to
     * ExceptionUtil.exceptionThrow.
     */
    public static void putIfValid(Map<String, Object> map, String key, String value) {
        try {
            if (!CommonUtils.isEmpty(key) && !CommonUtils.isEmpty(value)) {
                map.put(key, value);
            }
        } catch (Throwable th) {
            ExceptionUtil.exceptionThrow(th);
        }
    }

    /**
     * Null entries are skipped. Each close failure is handed to ExceptionUtil.exceptionThrow
     * instead of propagating from here.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable th) {
                    ExceptionUtil.exceptionThrow(th);
                }
            }
        }
    }

    /**
     * Reads the "Sensitive" preference through the application instance, so no caller context is
     * needed. false is passed as the default.
     */
    public static boolean isSensitiveEnabled() {
        return (boolean) SharedPrefUtil.get(WidgetApplication.instance, "Sensitive", false);
    }


    /**
     * Returns true once the agent process reports it is initialized. Otherwise it logs an error
     * naming methodName, the public call being guarded, and returns false.
     */
    public static boolean checkInitialized(String methodName) {
        if (AgentProcess.getInstance().isInited()) {
            return true;
        }
        ANSLog.e("The SDK is not initialized, please call " + methodName + " after initialization");
        return false;
    }

    public static void logUploadResult(boolean success) {
        if (success) {
            ANSLog.d("Data uploaded successfully.");
        } else {
            ANSLog.w("Data uploaded failed.");
        }
    }

    public static void logInitResult(boolean success) {
        if (success) {
            ANSLog.d("Init Android Obtaren Java sdk success, version: 4.5.16");
        } else {
            ANSLog.w("Please init Obtaren Android SDK .");
        }
    }

    /**
     * Logs the key at debug level on success and at warning level on failure. logInitChannel does
     * the same for the channel.
     */
    public static void logInitKey(boolean success, String key) {
        String p = "init: set success. Current key: ";
        if (success) {
            ANSLog.d(p + key);
        } else {
            ANSLog.w("init: set failed. Current key: " + key);
        }
    }

    public static void logInitChannel(boolean success, String channel) {
        String p = "init: set success. Current channel: ";
        if (success) {
            ANSLog.d(p + channel);
        } else {
            ANSLog.w("init: set failed. Current channel: " + channel);
        }
    }

    /**
     * apiName is prefixed to a fixed success or failure suffix. Success logs at debug level,
     * failure at warning level.
     */
    public static void logSetResult(String apiName, boolean success) {
        String p = ": set success.";
        String p2 = ": set failed.";
        if (success) {
            ANSLog.d(apiName + p);
        } else {
            ANSLog.w(apiName + p2);
        }
    }

    /**
     * message is appended directly after ": set failed.", so the messages used here start with a
     * space: "profileSet" with " Key can not be empty!" logs "profileSet: set failed. Key can not
     * be empty!". An empty apiName logs nothing.
     */
    public static void logSetFailed(String apiName, String message) {
        if (!TextUtils.isEmpty(apiName)) {
            ANSLog.w(apiName + ": set failed." + message);
        }
    }

    /**
     * Both times go through CommonUtils.timeConversion. The difference is divided by 1000 with
     * integer truncation, so 2500 gives 2.
     */
    public static void logTimeDifference(long serverTime, long localTime, long timeDifference) {
        ANSLog.d("\u6536\u5230\u670d\u52a1\u5668\u7684\u65f6\u95f4\uff1a" + CommonUtils.timeConversion(serverTime));
        ANSLog.d("\u672c\u5730\u65f6\u95f4\uff1a" + CommonUtils.timeConversion(localTime));
        ANSLog.d("\u65f6\u95f4\u76f8\u5dee\uff1a" + (timeDifference / 1000)
                + " \u79d2\uff0c\u6570\u636e\u5c06\u4f1a\u8fdb\u884c\u65f6\u95f4\u6821\u51c6\u3002");
    }

    /**
     * "connectivity" is the value of Context.CONNECTIVITY_SERVICE. The active network must be both
     * available and connected. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission and
     * is queried afresh for each test.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Below API 31 the check is skipped and the result is false. From API 31, any mode other than
     * MODE_ALLOWED (0) for the Bluetooth scan op counts as refused, including MODE_DEFAULT and
     * MODE_IGNORED. A missing AppOpsManager leaves the result false.
     */
    public static boolean isNearbyScanRefused(Context context) {
        boolean refused = false;
        if (Build.VERSION.SDK_INT >= 31) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                int mode = appOpsManager.unsafeCheckOpNoThrow("android:bluetooth_scan", android.os.Process.myUid(), context.getPackageName());
                Log.d("isNearbyRefusedDialog", "checkLocationPermission: mode:" + mode);
                if (mode != 0) {
                    refused = true;
                }
            }
        }
        return refused;
    }

    /**
     * From API 29 the public enableZ and disableZ are used; API 28 throws IllegalStateException.
     * Older releases resolve the hidden insertReorderBarrier and insertInorderBarrier once, cache
     * them, and call the one matching enable. On 29 and later, barriersResolved stays false and
     * the cached methods stay null, so the reflective block after the version checks calls
     * nothing. A method missing on the device leaves its field null, and that call is skipped.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public static void setCanvasZ(Canvas canvas, boolean enable) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (enable) {
                canvas.enableZ();
            } else {
                canvas.disableZ();
            }
        } else if (Build.VERSION.SDK_INT == 28) {
            throw new IllegalStateException("This method doesn't work on Pie!");
        } else if (!barriersResolved) {
            try {
                insertReorderBarrierMethod = Canvas.class.getDeclaredMethod("insertReorderBarrier");
                insertReorderBarrierMethod.setAccessible(true);
                insertInorderBarrierMethod = Canvas.class.getDeclaredMethod("insertInorderBarrier");
                insertInorderBarrierMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
            barriersResolved = true;
        }
        try {
            if (enable) {
                if (insertReorderBarrierMethod != null) {
                    insertReorderBarrierMethod.invoke(canvas);
                }
            }
            if (!enable && insertInorderBarrierMethod != null) {
                insertInorderBarrierMethod.invoke(canvas);
            }
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Set once the reflective lookup for setCanvasZ has run, whether or not the methods were
     * found, so a failed lookup is not repeated.
     */
    public static boolean barriersResolved = false;
    /**
     * Hidden Canvas methods, null until resolved or when the device lacks them.
     */
    public static Method insertReorderBarrierMethod;
    public static Method insertInorderBarrierMethod;

    /**
     * Stored start-up user object; null is passed as the default.
     */
    public static VivoUserInfo getStartUserInfo(Context context) {
        return (VivoUserInfo) SharedPrefUtil.getObject(context, "START_USER_INFO", null);
    }

    /**
     * Access token from preferences, with "" as the default. The cast assumes a String was stored
     * under that key.
     */
    public static String getAccessToken(Context context) {
        String accessToken = (String) SharedPrefUtil.get(context, "ACCESS_TOKEN", "");
        return accessToken;
    }

    public static String getMemberId(Context context) {
        String memberId = (String) SharedPrefUtil.get(context, "MEMBER_ID", "");

        return memberId;
    }

    /**
     * User index from preferences, with a default of 1. The cast unboxes, so the stored value must
     * be an Integer.
     */
    public static int getUserIndex(Context context) {
        int userIndex = (int) SharedPrefUtil.get(context, "USER_INDEX", 1);
        return userIndex;
    }

    /**
     * Asks a hidden device-info class for the device type through reflection. An empty answer or
     * any Throwable, a missing class included, falls back to "phone". Every outcome is cached, so
     * the reflection runs only until the first call completes.
     */
    public static String getDeviceType() {
        if (!TextUtils.isEmpty(deviceTypeCache)) return deviceTypeCache;
        try {
            Method method = Class.forName("android.util.FtDeviceInfo").getDeclaredMethod("getDeviceType");
            method.setAccessible(true);
            String deviceType = (String) method.invoke(null);
            AppLog.info("FoldScreenUtils", "getDeviceType: " + deviceType);
            if (!TextUtils.isEmpty(deviceType)) deviceTypeCache = deviceType;
            else deviceTypeCache = "phone";
        } catch (Throwable e) {
            deviceTypeCache = "phone";
            AppLog.error("FoldScreenUtils", "getDeviceType Exception:" + e.getMessage());
        }
        return deviceTypeCache;
    }

    /**
     * Bound device id from preferences, with "" as the default.
     */
    public static String getBindingDeviceId(Context context) {
        String bindingUserId = (String) SharedPrefUtil.get(context, "BINDING_DEVICE_ID", "");

        return bindingUserId;
    }

    /**
     * Reads the connected device's MAC from the "NAME" preferences file, giving "" when absent.
     * Only the masked form is logged: a 17-character MAC keeps just its first two and last two
     * characters.
     */
    public static String getConnectedMac(Context context) {
        String mac = context.getSharedPreferences("NAME", Context.MODE_PRIVATE)
                .getString("P_MAC", "");
        AppLog.debug("BindDevUtil", "BindDevUtil getConnMac:" + maskString(mac));
        return mac;
    }

    /**
     * Device name from the same "NAME" preferences file, giving "" when absent.
     */
    public static String getConnectedName(Context context) {
        String connectedName = context.getSharedPreferences("NAME", Context.MODE_PRIVATE)
                .getString("P_NAME", "");
        AppLog.debug("BindDevUtil", "BindDevUtil getConnName:" + connectedName);
        return connectedName;
    }

    // Walks the advertising data structures (length, type, payload) and returns the local name.
    public static String getDeviceName(ScanResult result, String name) {
        // Without raw record bytes, the caller's name is returned. Otherwise name is reset to
        // null, so the result is null unless the record carries a name field. getScanRecord() must
        // not return null.
        if (result.getScanRecord().getBytes() == null) {
            return name;
        }
        byte[] bytes = result.getScanRecord().getBytes();
        name = null;
        if (bytes == null) {
            return name;
        }
        // Each advertising structure is a length byte, a type byte and length - 1 payload bytes.
        // Byte order matters only for the multi-byte skips, whose values are discarded.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than three bytes left cannot hold a length, a type and a payload byte, so parsing
        // stops.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length marks the zero padding that fills the rest of the record.
            if (length == 0) {
                return name;
            }
            // A length running past the buffer means a truncated record, so what was found so far
            // is returned.
            if (length > buffer.remaining()) {
                return name;
            }
            byte type = buffer.get();
            int remaining = length - 1;
            // Each listed type consumes its payload in fixed-size pieces, and any bytes the piece
            // size does not divide are skipped below. Example: length 4 with a two-byte item type
            // reads one short and leaves 1 byte to skip. For example, the bytes 02 01 06 05 09 41
            // 42 43 44 read one flags byte, then return "ABCD".
            switch (type) {
                case 1:
                    if (remaining >= 1) {
                        buffer.get();
                        remaining = remaining - 1;
                    }
                    break;
                case 2:
                case 3:
                case 20:
                    for (; remaining >= 2; remaining = remaining - 2) {
                        buffer.getShort();
                    }
                    break;
                case 4:
                case 5:
                    for (; remaining >= 4; remaining = remaining - 4) {
                        buffer.getInt();
                    }
                    break;
                case 6:
                case 7:
                case 21:
                    for (; remaining >= 16; remaining = remaining - 16) {
                        buffer.getLong();
                        buffer.getLong();
                    }
                    break;
                // Types 8 and 9 are the shortened and the complete local name in the Bluetooth
                // advertising format. Whichever comes first is returned, decoded with the default
                // charset and trimmed.
                case 8:
                case 9:
                    byte[] nameBytes = new byte[remaining];
                    buffer.get(nameBytes, 0, remaining);
                    name = new String(nameBytes).trim();
                    return name;
                // A type byte of 0xFF reads as -1 because Java bytes are signed. Its first two
                // payload bytes are read here, and the rest are skipped below.
                case -1:
                    if (remaining >= 2) {
                        buffer.getShort();
                        remaining = remaining - 2;
                    }
                    break;
                default:
                    break;
            }
            if (remaining > 0) {
                ((Buffer) buffer).position(buffer.position() + remaining);
            }
        }
        return name;
    }

    /**
     * A null or empty image is ignored, so the previously stored value stays.
     */
    public static void setMemberImage(String memberImage, Context context) {
        if (TextUtils.isEmpty(memberImage)) return;
        SharedPrefUtil.put(context, "MEMBER_IMAGE", memberImage);
    }

    /**
     * Null or empty is stored as "", replacing any earlier value.
     */
    public static void setAuthTime(String authTime, Context context) {
        SharedPrefUtil.put(context, "AUTH_TIME", TextUtils.isEmpty(authTime) ? "" : authTime);
    }

    /**
     * Stored user-info object; null is passed as the default.
     */
    public static VivoUserInfo getVivoUserInfo(Context context) {
        VivoUserInfo vivoUserInfo = (VivoUserInfo) SharedPrefUtil.getObject(context, "VIVO_USER_INFO", null);
        return vivoUserInfo;
    }

    /**
     * Builds the Retrofit service and also stores it in apiService. Both timeouts of 20 seconds
     * are converted to milliseconds and checked: more than Integer.MAX_VALUE ms, or exactly 0,
     * throws IllegalArgumentException, while 20000 ms passes.
     */
    public static ApiService createApiService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        Objects.requireNonNull(unit, "unit == null");
        long connectTimeoutMillis = unit.toMillis(20L);
        if (connectTimeoutMillis > 2147483647L) {
            throw new IllegalArgumentException("Timeout too large.");
        }
        if (connectTimeoutMillis == 0L) {
            throw new IllegalArgumentException("Timeout too small.");
        }
        builder.connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
        long readTimeoutMillis = unit.toMillis(20L);
        if (readTimeoutMillis > 2147483647L) {
            throw new IllegalArgumentException("Timeout too large.");
        }
        if (readTimeoutMillis == 0L) {
            throw new IllegalArgumentException("Timeout too small.");
        }
        builder.readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS);
        // Application interceptors run in the order added, so the logger sees each request after
        // AccessTokenInterceptor has handled it. Level BODY logs headers and full bodies through
        // HttpLogger.
        builder.addInterceptor(new AccessTokenInterceptor());
        final HttpLoggingInterceptor apiHttpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        apiHttpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(apiHttpLoggingInterceptor);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Date fields in responses are parsed by DateDeserializer instead of Gson's default date
        // handling.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        Gson gson = gsonBuilder.create();
        Objects.requireNonNull(gson, "gson == null");
        // The base URL passes through serverUrl, so the server system property can redirect it.
        // Retrofit requires the base URL to end in '/', which the kept path does. The RxJava call
        // adapter lets ApiService methods return RxJava types.
        Retrofit retrofit = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(serverUrl("https://api.example/api/"))
                .addConverterFactory(new GsonConverterFactory(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
        return apiService;
    }

    /**
     * The cloud server's address: the system property "server" (scheme://host:port) takes the place of the
     * scheme and host of a URL the code names. Unset, the URL stays as it is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("server", "");
        return server.isEmpty() ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /**
     * Built during class initialization, so the first use of any helper here also builds the HTTP
     * client. An exception from createApiService then surfaces as ExceptionInInitializerError and
     * leaves the class unusable.
     */
    public static ApiService apiService = createApiService();
}
