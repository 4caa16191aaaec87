/*
 * Builds an animation frame source from an Android animation-list resource and decodes one frame
 * bitmap for each getFrame call. The constructor reads the list from a drawable resource, parsed
 * as compiled binary XML, or from a raw resource, parsed as plain XML. setFrames then turns the
 * collected item ids and durations into arrays that are paired by index. The frame size is worked
 * out lazily from the first frame, corrected for resource density, and cached. Every decode shares
 * one BitmapFactory.Options object and tries to decode into the previous frame's bitmap rather
 * than allocate a new one.
 */
package com.belribex.moe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Frame source with four possible storages: decoded bitmaps, file paths, resource ids and encoded
 * byte arrays. getFrame and ensureSize check them in that order, and the constructor shown fills
 * only resIds.
 */
public class SequenceImage implements SequenceSource {
    private static final String TAG = SequenceImage.class.getSimpleName();
    private Resources resources;
    /**
     * An int flag: 1 when the list sets oneshot to true, 0 otherwise. isOneShot returns it as is.
     */
    private int oneShot = 0;
    private String identity;

    /**
     * -1 means the size is not known yet. ensureSize or the first successful getFrame sets both
     * values once.
     */
    private int width = -1, height = -1;
    private String[] paths;
    private int[] resIds;
    private byte[][] byteArrays;
    private Bitmap[] bitmaps;
    /**
     * Bitmap from the previous decode, offered to BitmapFactory as inBitmap for the next one. A
     * frame returned earlier can therefore have its pixels overwritten by the next getFrame call.
     */
    private Bitmap reusableBitmap;

    /**
     * totalDuration is the sum of all item durations, added up in setFrames.
     */
    private int frameCount, totalDuration;
    private int[] durations;

    /**
     * Shared by every decode in getFrame. Its inBitmap and its out fields carry over from one call
     * to the next, and reuseBitmap reads the previous decode's outWidth and outHeight.
     */
    private BitmapFactory.Options decodeOptions;

    public SequenceImage(Context context, int resId) {
        resources = context.getResources();
        // The resource type alone picks the parser. Drawable XML is stored compiled, while a raw
        // resource holds the file's plain text.
        String type = resources.getResourceTypeName(resId);
        if ("drawable".equals(type)) {
            loadDrawableFrames(context, resId, type);
        } else if ("raw".equals(type)) {
            loadRawFrames(context, resId);
        } else {
            throw new IllegalArgumentException("SequenceImage only supports drawable & raw res");
        }

        // decode options
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
            // Asks the decoder for ALPHA_8, one alpha byte per pixel.
            decodeOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
        }
        if (decodeOptions.inTempStorage == null) {
            // A 16 KiB scratch buffer that BitmapFactory reuses on every decode instead of
            // allocating one per call.
            decodeOptions.inTempStorage = new byte[16 * 1024];
        }

        // For example, raw resource 42 gives "SequenceImage#res/raw@42".
        identity = "SequenceImage#res/" + type + "@" + resId;
    }

    /**
     * Parses a raw resource as plain XML text. Item drawables are given by name and resolved with
     * getIdentifier in the app's own package.
     */
    private void loadRawFrames(Context context, int resId) {
        Resources resources = context.getResources();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            InputStream inputStream = resources.openRawResource(resId);
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            List<Integer> frameResIds = null, frameDurations = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        frameResIds = new ArrayList<>();
                        frameDurations = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ("animation-list".equalsIgnoreCase(name)) {
                            // A missing oneshot attribute gives false, because
                            // Boolean.parseBoolean(null) is false. Only "true", in any letter
                            // case, sets the flag.
                            boolean oneshot = Boolean.parseBoolean(parser.getAttributeValue(null, "oneshot"));
                            if (oneshot) {
                                this.oneShot = 1;
                            }
                        } else if ("item".equalsIgnoreCase(name)) {
                            // getIdentifier returns 0 for an unknown name. getFrame rejects ids
                            // <= 0 only when that frame is decoded.
                            int frameResId = resources.getIdentifier(parser.getAttributeValue(null, "drawable"),
                                    "drawable", context.getPackageName());
                            frameResIds.add(frameResId);

                            // A missing or non-numeric duration throws NumberFormatException. The
                            // catches below don't handle it, so it escapes the constructor.
                            int duration = Integer.parseInt(parser.getAttributeValue(null, "duration"));
                            frameDurations.add(duration);
                        }

                        break;
                }
                eventType = parser.next();
            }
            inputStream.close();

            // Reached only when the whole document parses. On a parse or I/O error the trace is
            // printed, the arrays stay null and frameCount stays 0.
            setFrames(frameResIds, frameDurations);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the compiled XML of a drawable resource. A copy found on the class path through
     * openBlockParser is tried first, then Resources#getXml.
     */
    private void loadDrawableFrames(Context context, int resId, String type) {
        Resources resources = context.getResources();
        try {
            // Full name in the form package:type/entry, which openBlockParser places after
            // "res/type/" to build its class-path location.
            String name = resources.getResourceName(resId);
            XmlPullParser parser = openBlockParser(type, name);
            if (parser == null) {
                parser = resources.getXml(resId);
            }

            int eventType = parser.getEventType();
            List<Integer> frameResIds = null, frameDurations = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        frameResIds = new ArrayList<>();
                        frameDurations = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if ("animation-list".equalsIgnoreCase(tagName)) {
                            // Attributes are matched by their local name at each index, so the
                            // android namespace prefix doesn't matter.
                            int attrCount = parser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = parser.getAttributeName(i);
                                if ("oneshot".equals(attrName)) {
                                    boolean oneshot = Boolean.parseBoolean(parser.getAttributeValue(i));
                                    if (oneshot) {
                                        oneShot = 1;
                                    }
                                }
                            }
                        } else if ("item".equalsIgnoreCase(tagName)) {
                            int attrCount = parser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = parser.getAttributeName(i);
                                if ("drawable".equals(attrName)) {
                                    // In compiled XML a reference value reads as "@" followed by
                                    // the decimal id. For example, "@123" becomes 123 once the
                                    // first character is dropped.
                                    int id = Integer.parseInt(parser.getAttributeValue(i).substring(1));
                                    frameResIds.add(id);
                                } else if ("duration".equals(attrName)) {
                                    // Each item needs both a drawable and a duration, because
                                    // setFrames pairs the two lists by position.
                                    frameDurations.add(Integer.parseInt(parser.getAttributeValue(i)));
                                }
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            // Only XmlResourceParser offers close. A plain XmlPullParser has none.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }

            setFrames(frameResIds, frameDurations);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for res/type/name through the class loader. If found, it wraps the bytes in the
     * non-public android.content.res.XmlBlock class, by reflection, to get a parser for compiled
     * binary XML. It returns null when the resource is absent or any reflective step throws.
     */
    private static XmlPullParser openBlockParser(String type, String name) {
        String xmlPath = "res/" + type + "/" + name;
        ClassLoader classLoader = SequenceImage.class.getClassLoader();
        InputStream is = classLoader.getResourceAsStream(xmlPath);
        if (is == null) {
            return null;
        }

        XmlPullParser parser = null;
        try {
            ByteArrayOutputStream bbos = new ByteArrayOutputStream();
            copyStream(is, bbos);
            byte[] bytes = bbos.toByteArray();

            Class<?> clazz = Class.forName("android.content.res.XmlBlock");
            Constructor<?> constructor = clazz.getDeclaredConstructor(new Class[]{byte[].class});
            constructor.setAccessible(true);
            // The constructor takes the whole compiled document as one byte array, which is why
            // the stream is copied into memory first.
            Object xmlBlock = constructor.newInstance(new Object[]{bytes});

            Method newParserMethod = clazz.getDeclaredMethod("newParser");
            newParserMethod.setAccessible(true);
            parser = (XmlPullParser) newParserMethod.invoke(xmlBlock);
        } catch (Exception e) {
            // Caller falls back to Resources#getXml.
            parser = null;
        }
        return parser;
    }

    /**
     * Copies in to out in 8 KiB chunks, wrapping either stream in a buffer when it isn't one
     * already. It closes both streams and returns the number of bytes copied.
     */
    private static int copyStream(InputStream in, OutputStream out) throws Exception {
        int size = 8 * 1024;
        if (!(in instanceof BufferedInputStream))
            in = new BufferedInputStream(in, size);
        if (!(out instanceof BufferedOutputStream))
            out = new BufferedOutputStream(out, size);

        byte[] scratch = new byte[size];
        int total = 0;
        int count;
        while ((count = in.read(scratch)) != -1) {
            out.write(scratch, 0, count);
            total += count;
        }

        try {
            in.close();
            // Closing the buffered output flushes its last bytes into the wrapped stream.
            // openBlockParser calls toByteArray only after this has happened.
            out.close();
        } catch (Exception e) {
            // Ignore it.
        }
        return total;
    }

    /**
     * Copies ids and durations into arrays paired by index and adds the durations to
     * totalDuration. durations must have at least as many entries as resIds. For example, two ids
     * with durations 100 and 150 give frameCount 2 and totalDuration 250.
     */
    private void setFrames(List<Integer> resIds, List<Integer> durations) {
        int n = resIds.size();
        this.resIds = new int[n];
        for (int i = 0; i < n; ++i) {
            this.resIds[i] = resIds.get(i);
        }

        this.durations = new int[n];
        for (int i = 0; i < n; ++i) {
            this.durations[i] = durations.get(i);
            totalDuration += this.durations[i];
        }
        this.frameCount = n;
    }

    @Override
    public final String getIdentity() {
        return identity;
    }

    @Override
    public final int getWidth() {
        // The first call may do a bounds-only decode of frame 0. Later calls return the cached
        // value.
        ensureSize();
        return this.width;
    }

    @Override
    public final int getHeight() {
        ensureSize();
        return this.height;
    }

    /**
     * Fills width and height once from frame 0, using the first storage that is set. After that
     * both values are cached and this returns at once.
     */
    private void ensureSize() {
        if (width != -1 && height != -1) {
            return;
        }

        if (bitmaps != null) {
            Bitmap bitmap = bitmaps[0];
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: BitmapFactory fills outWidth and outHeight without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            if (paths != null) {
                BitmapFactory.decodeFile(paths[0], options);
            } else if (resIds != null) {
                int resId = resIds[0];
                int screenDensity = resources.getDisplayMetrics().densityDpi;
                // targetDensity starts at the screen density. A nodpi frame, or one whose density
                // can't be read, is therefore left unscaled.
                int targetDensity = screenDensity;

                InputStream inputStream = null;
                try {
                    TypedValue value = new TypedValue();
                    inputStream = resources.openRawResource(resId, value);

                    // value.density is the density of the resource bucket the frame was picked
                    // from: 0 for the unqualified bucket, read as 160 dpi as BitmapFactory does,
                    // and DENSITY_NONE for nodpi, which is not scaled.
                    if (value.density == TypedValue.DENSITY_DEFAULT) {
                        targetDensity = DisplayMetrics.DENSITY_DEFAULT;
                    } else if (value.density != TypedValue.DENSITY_NONE) {
                        targetDensity = value.density;
                    }
                } catch (Exception e) {
                    // nothing
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e2) {
                            // nothing
                        }
                    }
                }

                BitmapFactory.decodeResource(resources, resId, options);

                // scale
                if (screenDensity != targetDensity) {
                    // For example, a 100 x 50 frame from a 320 dpi bucket on a 480 dpi screen
                    // gives scale 1.5 and 150 x 75. Adding 0.5 rounds to the nearest pixel.
                    float scale = (float) screenDensity / targetDensity;
                    options.outWidth = (int) (options.outWidth * scale + 0.5);
                    options.outHeight = (int) (options.outHeight * scale + 0.5);
                }
            } else {
                // Reached only when no bitmaps, paths or resIds are set.
                byte[] bytes = byteArrays[0];
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            width = options.outWidth;
            height = options.outHeight;
        }
    }

    @Override
    public final int isOneShot() {
        return oneShot;
    }

    @Override
    public final int getFrameCount() {
        return frameCount;
    }

    @Override
    public final Frame getFrame(int index) {
        // An index past the end is logged and clamped to the last frame instead of failing. With
        // frames 0 to 4, index 7 returns frame 4.
        if (index >= frameCount) {
            Log.e(TAG, "SequenceImage getFrame out of bounds: " + index + ", max: " + frameCount);
            index = frameCount - 1;
        }

        Bitmap bitmap = null;
        if (bitmaps != null) {
            if (bitmaps[index] == null) {
                throw new IllegalArgumentException("Invalid bitmap: null");
            }
            if (bitmaps[index].isRecycled()) {
                throw new IllegalArgumentException("Invalid bitmap: recycled");
            }
            bitmap = bitmaps[index];
        } else if (paths != null) {
            if (TextUtils.isEmpty(paths[index])) {
                throw new IllegalArgumentException("Invalid file path: " + paths[index]);
            }
            // Points decodeOptions.inBitmap at the previous bitmap when it can hold the new frame,
            // and clears it otherwise.
            reuseBitmap(reusableBitmap, decodeOptions);
            try {
                bitmap = BitmapFactory.decodeFile(paths[index], decodeOptions);
                // A null result becomes an exception so the catch below retries without inBitmap,
                // just as it does when BitmapFactory rejects the reused bitmap.
                if (bitmap == null) {
                    throw new IllegalArgumentException("Problem decoding into existing bitmap");
                }
            } catch (IllegalArgumentException e) {
                // retry without reusing a bitmap
                decodeOptions.inBitmap = null;
                // The retry can still return null. That case is only logged after the branches.
                bitmap = BitmapFactory.decodeFile(paths[index], decodeOptions);
            }
            // Stored even when null. reuseBitmap then offers nothing on the next call.
            reusableBitmap = bitmap;
        } else if (resIds != null) {
            if (resIds[index] <= 0) {
                throw new IllegalArgumentException("Invalid res id: " + resIds[index]);
            }
            reuseBitmap(reusableBitmap, decodeOptions);
            try {
                // decodeResource applies the resource's density scaling, which ensureSize
                // reproduces by hand for the bounds.
                bitmap = BitmapFactory.decodeResource(resources, resIds[index], decodeOptions);
            } catch (IllegalArgumentException e) {
                // retry
                decodeOptions.inBitmap = null;
                // Unlike the path branch, a null result from the first attempt here is not
                // retried.
                bitmap = BitmapFactory.decodeResource(resources, resIds[index], decodeOptions);
            }
            reusableBitmap = bitmap;
        } else {
            byte[] bytes = byteArrays[index];
            if (bytes == null || bytes.length == 0) {
                throw new IllegalArgumentException("Invalid bytes[" + index + "][0]");
            }
            reuseBitmap(reusableBitmap, decodeOptions);
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
            } catch (IllegalArgumentException e) {
                // retry without reusing a bitmap
                decodeOptions.inBitmap = null;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
            }
            reusableBitmap = bitmap;
        }
        if (bitmap == null) {
            Log.e(TAG, "SequenceImage getFrame(" + index + "): null");
        } else {
            // If ensureSize has not run, the first decoded frame fixes the size. Later frames that
            // differ by more than one pixel on a side are only logged. For example, with 150 x 75
            // stored, a 151 x 75 frame passes silently and a 153 x 75 frame is logged.
            if (width == -1 || height == -1) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                Log.e(TAG, "SequenceImage getFrame(" + index + "): " + width + " x " + height);
            } else if (Math.abs(width - bitmap.getWidth()) > 1
                    || Math.abs(height - bitmap.getHeight()) > 1) {
                Log.e(TAG, "SequenceImage#2: " + bitmap.getWidth() + " x " + bitmap.getHeight() + " vs " + width + " x " + height);
            }
        }
        // The frame reports the stored size, not the bitmap's own, and holds null when decoding
        // failed.
        return new SimpleFrame(index, width, height, durations[index], bitmap);
    }

    /**
     * Prepares options for decoding into an earlier bitmap. It first clears inBitmap and asks for
     * a mutable result, so the output can be reused on the next call. It sets inBitmap only when
     * the candidate is mutable and big enough for the size in options.outWidth and outHeight,
     * which hold the bounds left by the last decode with these options.
     */
    @SuppressLint("ObsoleteSdkInt")
    private static void reuseBitmap(Bitmap reusableBitmap, BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options != null) {
            options.inBitmap = null;
            options.inMutable = true;
            // inSampleSize is used as a divisor below, so a value of 0 or less becomes 1.
            if (options.inSampleSize <= 0)
                options.inSampleSize = 1;

            if (reusableBitmap != null
                    && reusableBitmap.isMutable()
                    && options.outWidth > 0
                    && options.outHeight > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    /**
                     * From Android 4.4 (KitKat) onward we can re-use if the byte size of
                     * the new bitmap is smaller than the reusable bitmap candidate
                     * allocation byte count.
                     */
                    int width = options.outWidth / options.inSampleSize;
                    int height = options.outHeight / options.inSampleSize;
                    int byteCount;
                    Bitmap.Config config = reusableBitmap.getConfig();
                    if (config == Bitmap.Config.ARGB_8888) {
                        byteCount = 4;
                    } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
                        byteCount = 2;
                    } else if (config == Bitmap.Config.ALPHA_8) {
                        byteCount = 1;
                    } else {
                        // Any other config, including a null one from getConfig, is counted as one
                        // byte per pixel.
                        byteCount = 1;
                    }
                    if (width * height * byteCount > reusableBitmap.getAllocationByteCount()) {
                        return;
                    }
                } else {
                    /**
                     * On versions before 4.4 (KitKat), we can only reuse bitmaps of the same
                     * width, height, and inSampleSize.
                     */
                    if (reusableBitmap.getWidth() != options.outWidth
                            || reusableBitmap.getHeight() != options.outHeight
                            || options.inSampleSize != 1) {
                        return;
                    }
                }

                options.inBitmap = reusableBitmap;
            }
        }
    }
}
