/*
 * Runs the SDK start against a MetadataServer stub whose one test holds four change bundles, each
 * addressed by a view path, and checks the results on a live activity. Text size, padding and a
 * served image are applied. An image URL the server lacks leaves the app's own drawable. A bundle
 * whose path points past the container's existing children reaches a view added later. With the
 * hook engine installed, setter calls reported through it restore the overrides at once, and the
 * activity's view path ends up in an uploaded batch. The helpers build the JSON for paths, changes
 * and bundles, and await() polls while idling the main looper.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.stubs.MetadataServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Visual changes of the running experiments applied to an activity's views, from the facade's start. */
@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    /**
     * A distinct Activity class, so its class name heads the view paths and can be searched for in
     * the upload body.
     */
    public static class ShopActivity extends Activity {
    }

    @Test
    public void changesAreAppliedKeptAndPathsRecorded() throws Exception {
        // Installed before the start so the SDK can hook setters, and uninstalled in finally so
        // later tests run without it.
        HookEngineStandIn engine = HookEngineStandIn.install();
        try (MetadataServer server = MetadataServer.start()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 3 by 2 PNG; reading width 3 back from the applied drawable shows that this image
            // was the one loaded.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.put("/img.png", png.toByteArray(), "image/png");

            ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).create();
            ShopActivity activity = controller.get();
            LinearLayout container = new LinearLayout(activity);
            TextView title = new TextView(activity);
            // Pixel units keep getTextSize() equal to the number given, so 10, 12, 30 and 42
            // compare directly with the bundle values.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f);
            ImageView image = new ImageView(activity);
            ImageView kept = new ImageView(activity); // its image is not on the server: the app's own stays
            Drawable own = new ColorDrawable(0xFF00FF00);
            kept.setImageDrawable(own);
            container.addView(title);
            container.addView(image);
            container.addView(kept);
            activity.setContentView(container);

            JSONArray values = new JSONArray()
                    .put(bundle(pathTo(activity, title), change("textSize", 42)))
                    .put(bundle(pathTo(activity, image), change("paddingRight", 17), change("image", server.url("/img.png"))))
                    .put(bundle(pathTo(activity, kept), change("image", server.url("/missing.png"))))
                    .put(bundle(pathTo(activity, container).put(index(3)), change("textSize", 30)));
            JSONObject test = new JSONObject().put("id", 11).put("testId", 1).put("name", "shop").put("variant", "big")
                    .put("values", values);
            server.setMetadata("key1", new JSONObject().put("version", 1).put("tests", new JSONArray().put(test))
                    .put("uploadUrls", new JSONArray().put(server.url("/upload"))).toString());

            Apptimize.setup(RuntimeEnvironment.getApplication(), "key1", new ApptimizeOptions()
                    .setServerUrl(server.getBaseUrl()).setUpdateMetaDataTimeout(3000L));
            // The activity is resumed and shown only after setup, so the SDK meets it with the
            // metadata already loaded.
            controller.start().resume().visible();

            await(() -> title.getTextSize() == 42f && image.getPaddingRight() == 17
                    && image.getDrawable() instanceof BitmapDrawable && server.getRequestCount("/missing.png") > 0);
            assertEquals(own, kept.getDrawable());
            Drawable loaded = image.getDrawable();
            assertEquals(3, ((BitmapDrawable) loaded).getBitmap().getWidth());
            // Exactly one request: the image is fetched once even though await() polled the
            // condition many times.
            assertEquals(1, server.getRequestCount("/img.png"));

            // app code resets bound properties; the hook engine reports the calls: the overrides come back at once
            Method setTextSize = TextView.class.getMethod("setTextSize", int.class, float.class);
            Method setPadding = View.class.getMethod("setPadding", int.class, int.class, int.class, int.class);
            assertTrue(engine.isHooked(setTextSize) && engine.isHooked(setPadding));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f);
            // The real setter runs first, then the engine reports the call with the same arguments
            // as a hooked call would; the binding must write 42 back.
            engine.fire(setTextSize, title, TypedValue.COMPLEX_UNIT_PX, 12f);
            image.setPadding(0, 0, 3, 0);
            engine.fire(setPadding, image, 0, 0, 3, 0);
            assertEquals(42f, title.getTextSize(), 0f);
            assertEquals(17, image.getPaddingRight());

            // a view added later gets its change
            TextView later = new TextView(activity);
            later.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f);
            container.addView(later);
            await(() -> later.getTextSize() == 30f);

            // the activity's view path reached the connection: it is uploaded as a batch record of the event log
            String path = "\"items\":[{\"\":\"" + ShopActivity.class.getName() + "\"}]";
            // Forces a sync so the batch upload happens now, inside await's 5 s.
            Apptimize.sdk.getExperimentManager().requestSender.requestSync();
            await(() -> server.getUploads().stream().anyMatch(upload -> upload.body.contains(path)));
        } finally {
            HookEngineStandIn.uninstall();
        }
    }

    /** The view path of a view: the activity, then the index of each view below the decor view. */
    private static JSONArray pathTo(Activity activity, View view) throws Exception {
        JSONArray reversed = new JSONArray();
        View root = activity.getWindow().getDecorView();
        // Climbs from the view up to the decor view, recording each view's index in its parent,
        // child first.
        for (View v = view; v != root; v = (View) v.getParent()) {
            reversed.put(index(((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        // The activity's class name and a fixed index 0 come first, then the collected indexes in
        // root-first order.
        JSONArray path = new JSONArray().put(new JSONObject().put("", activity.getClass().getName())).put(index(0));
        for (int i = reversed.length() - 1; i >= 0; i--) {
            path.put(reversed.get(i));
        }
        return path;
    }

    private static JSONObject index(int i) throws Exception {
        return new JSONObject().put("", i);
    }

    private static JSONObject change(String key, Object value) throws Exception {
        // Each change carries its property key, the new value and payload 11, the same number as
        // the test's id.
        return new JSONObject().put("key", key).put("value", value).put("payload", 11);
    }

    private static JSONObject bundle(JSONArray path, JSONObject... changes) throws Exception {
        return new JSONObject().put("type", "bundle").put("bundle", new JSONObject().put("", path).put("changes", new JSONArray(changes)));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Fails after 5 s. Each round idles the main looper so posted UI work runs before the
        // condition is checked again.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
