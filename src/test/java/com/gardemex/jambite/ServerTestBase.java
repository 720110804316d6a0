package com.gardemex.jambite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.JambiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the server replacement, started fresh from its data for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class) // a phone with Google Play services
public abstract class ServerTestBase {
    protected JambiteServer server;
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @Before
    public void startServer() throws IOException {
        // A user who granted what the app asks for at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new JambiteServer(JambiteServer.defaultDataDir()).start(JambiteServer.PORT);
        // The app's tasks get a queue of their own: each start leaves a thread of the shared AsyncTask pool waiting
        // forever in the Facebook SDK's deferred app-link lookup (no Google ad service binds here), and after enough
        // starts in one run the pool takes no more work.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void stopServer() throws Exception {
        // Callbacks of requests that the test did not wait for land in this test, not in the next one's start.
        settled();
        server.stop();
        tasks.shutdownNow();
    }

    /** Logs in through the screens and starts the main screen with the extras (none when null). */
    static Activity loggedIn(String localPhone, String password, Intent extras) throws Exception {
        Intent intent = AccountJobsTest.login(AccountJobsTest.openLogin(), localPhone, password);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    /** A string the app keeps in its default preferences, or "". */
    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /** A callback for one of the app's own requests that keeps the reply in the reference; a failure fails the test. */
    static <T> Callback<T> into(AtomicReference<T> reply) {
        return new Callback<T>() {
            @Override
            public void success(T result, Response response) {
                reply.set(result);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        };
    }

    /** Idles the main looper until the condition holds, so that Retrofit's callbacks land. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Calls a page's JavaScript bridge on a thread of its own, as a WebView does, then runs what it posted. */
    static void fromPage(Runnable call) throws Exception {
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread page = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        page.start();
        page.join();
        if (failed.get() != null) {
            throw new AssertionError(failed.get());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until none of the app's requests is in flight and the main looper has run their callbacks. */
    static void settled() throws Exception {
        Object handler = Proxy.getInvocationHandler(((RestClient) RuntimeEnvironment.getApplication()).apiService);
        Field adapter = handler.getClass().getDeclaredField("this$0");
        adapter.setAccessible(true);
        Field executor = adapter.getType().getDeclaredField("httpExecutor");
        executor.setAccessible(true);
        ThreadPoolExecutor http = (ThreadPoolExecutor) executor.get(adapter.get(handler));
        waitFor(() -> http.getActiveCount() == 0 && http.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
