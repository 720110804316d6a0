/*
 * Gathers static helpers for the app: expand and collapse animations for views, bitmap decoding
 * and scaling, camera and gallery image picking, reading the raw country and school-level lists,
 * SharedPreferences access, and like and flag toggles on topics and comments through the REST
 * client. Image picking is a two-step flow. selectImage launches the camera or the gallery with
 * fixed request codes and, for the camera, stores the target file Uri in a static field.
 * getSelectedMediaUri later reads that field when a result arrives with the camera code. The like
 * and flag methods share one pattern: a TextView carries the item's state in its tag, a dispatcher
 * picks the action from that state, and the Retrofit callback updates the view and the tag.
 */
package com.gardemex.jambite.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.directory.Country;
import com.gardemex.jambite.domain.directory.SchoolLevel;
import com.gardemex.jambite.messaging.FlagRS;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.LikeRS;
import com.gardemex.jambite.messaging.PerformanceData;
import com.gardemex.jambite.messaging.PerformanceReportDataRS;
import com.gardemex.jambite.messaging.PerformanceReportRS;
import com.gardemex.jambite.messaging.PerformanceReportSubjectRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class Utils {

    /**
     * flagUnflagContent compares contentType against this value; any other value, 0 included,
     * takes the comment branch.
     */
    public static final int NODE_CONTENT_TYPE = 1;
    public static final int COMMENT_CONTENT_TYPE = 0;
    public static final String GIST_ACTIVITY = "DiscussionActivity";
    public static final String JAMBITE_ACTIVITY = "BaseActivity";
    /**
     * Key under which getRegistrationId reads the stored registration ID, in the preferences file
     * returned by getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Names the subfolder of the public Pictures directory where camera captures are written. It
     * is also the log tag used when that folder cannot be created.
     */
    public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
    /**
     * Key for the version code stored next to the registration ID; a mismatch with the installed
     * version makes getRegistrationId report no registration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request codes passed to startActivityForResult by selectImage and matched in
     * getSelectedMediaUri; the two values must stay distinct so gallery and camera results can be
     * told apart.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PICK_Camera_IMAGE = 2;
    /**
     * Output Uri of the most recent camera launch, set by selectImage and read back by
     * getSelectedMediaUri. There is one static slot, so a second launch overwrites the first.
     */
    private static Uri imageUri;
    /**
     * The only media type getOutputMediaFile builds a file for; any other type yields null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    public static RequestObject flashCardRequestObject;
    /**
     * Display metrics cached by dipToPixels on first use and reused for all later conversions.
     */
    public static DisplayMetrics metrics;
    /**
     * Static, so the value set through setActivityInUse persists across screens for the life of
     * the process until it is set again.
     */
    public static String activityInUse;

    public static String getActivityInUse() {
        return activityInUse;
    }
    public static void setActivityInUse(String activityInUse) {
        Utils.activityInUse = activityInUse;
    }

    /**
     * This function expands any view that has been minimized
     * @param v
     */
    public static void linearLayoutExpand(final View v){
        // measure the view to find the height it needs.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // get the target height needed.
        final int targetHeight = v.getMeasuredHeight();

        // start from a height of 1px so it is barely visible.
        v.getLayoutParams().height = 1;

        // The view is made visible only after its height is forced to 1 px, so it does not flash
        // at full size before the first animation frame.
        v.setVisibility(View.VISIBLE);

        // set height of layout and expand for the duration.
        Animation a = new Animation()
        {
            // Called every frame with interpolatedTime rising from 0 to 1; for a targetHeight of
            // 300 px, 0.5 gives a height of 150 px. At exactly 1 the height switches to
            // WRAP_CONTENT, so later content changes still resize the view.
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // show/expand the layout
                // once finished, let the layout wrap its content.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                // Changing the LayoutParams height alone does not remeasure; requestLayout makes
                // the new height apply in the next layout pass.
                v.requestLayout();
            }

            // Returning true tells the animation framework that the view's bounds change while
            // this animation runs.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms - the speed of the animation.
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density) );
        // The duration equals the height in dp, giving one dp per millisecond: 300 px at density
        // 2.0 is 150 dp, so the expansion lasts 150 ms. A view that measures 0 gets a zero-length
        // animation.
        v.startAnimation(a);
    }

    /**
     * This function collapses any layout that has been expanded
     * @param v
     */
    public static void linearLayoutCollapse(final View v){
        // Uses the height from the last measure pass, so the view must already have been laid out;
        // an unmeasured view reports 0, and the animation then only hides it at the end.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation(){
            // With an initialHeight of 300 px, 0.25 gives 300 - 75 = 225 px. At exactly 1 the view
            // becomes GONE instead of taking height 0, so its LayoutParams keep the last shrunken
            // height. linearLayoutExpand sets the height itself and does not rely on that leftover
            // value.
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // shrink the layout, then hide it at the end.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            // Tells the animation framework that the view's bounds change during this animation.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms - the speed of the animation.
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density) );
        // Same one-dp-per-millisecond rule as the expand: 300 px at density 3.0 is 100 dp, so the
        // collapse takes 100 ms.
        v.startAnimation(a);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        // On API 24 and later, FROM_HTML_MODE_COMPACT separates block elements with single line
        // breaks. Older releases only have the one-argument form, which is deprecated on newer
        // ones, hence the suppression on the method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
     * caller keeps ownership of both. Any exception ends the copy quietly, leaving whatever was
     * already written in the output.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
                // read may return fewer bytes than requested; only count bytes are written, so a
                // short final chunk carries no stale data from an earlier read.
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }

    /**
     * This function returns the string passed to it as an html document format
     * @param html
     * @return
     */
    public static String returnHtmlVersionOfString (String html)
    {
        // Adds html tags only where they are missing: "<p>hi</p>" becomes
        // "<html><p>hi</p></html>". A string already starting with "<html", even with attributes,
        // keeps its own opening tag. Null is returned unchanged.
        if (html != null){
            if (!html.startsWith("<html")){
                html = "<html>" + html;
            }
            if (!html.endsWith("</html>")){
                html = html + "</html>";
            }
        }
        return html;
    }

    /**
     * Rounds the display width in pixels up to a bucket: up to 100 gives 100, 101 to 480 gives
     * 480, 481 to 740 gives 740, and 741 to 979 gives 980. A width of 980 or more falls through to
     * -1, which callers must handle. For example, 720 px returns 740.
     */
    public static Integer getBetterScreenWidth (Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if (width <= 100){
            return 100;
        } else if (width > 100 && width <= 480) {
            return 480;
        } else if (width > 480 && width <= 740) {
            return 740;
        } else if (width > 740 && width < 980) {
            return 980;
        }
        return -1;
    }
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegistrationId(Context context) {
        // Reads from a dedicated preferences file, not the default SharedPreferences that the
        // other preference helpers in this class use.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(Utils.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("Utils", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, treat the registration ID as missing
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Utils", "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // The file is named after IndexActivity's simple class name. Renaming that class would
        // point this at a new, empty file, and the stored registration would no longer be found.
        return context.getSharedPreferences(IndexActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This int version code is what getRegistrationId compares with the stored appVersion.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     *
     * @param context
     * @return loads a string saved in shared preferences. Returns a blank string if no saved preferences found
     */
    public static String loadSavedPreferences(Context context, String key) {
        // Starts as the empty string, so both a missing key and any exception while reading give
        // "", and callers cannot tell the two cases apart.
        String result = "";
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = sharedPreferences.getString(key, "");
        } catch (Exception e) {
        }
        return result;
    }

    public static Bitmap decodeFileToBitmap(String filePath, Integer screenSize){
        Bitmap bitmap = null;
        // The decode runs in two passes. The first, with inJustDecodeBounds set, only fills
        // outWidth and outHeight without allocating pixels; the second decodes for real at the
        // chosen sample size.
        try { //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, o);
            //Find the correct scale value. Should be power of 2
            if (screenSize != null){
                // A 2000x1500 file with screenSize 480 gets an inSampleSize of 4 and decodes at
                // 500x375. A null screenSize leaves the sample size at its default, so the image
                // decodes at full size.
                o.inSampleSize = Utils.calculateInSampleSize(o, screenSize);
            }
            //decode with optimization
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            o.inDither = true;
            // Must be reset to false; otherwise the second decode would again fill in only the
            // bounds and return no bitmap.
            o.inJustDecodeBounds = false;
            // decodeFile returns null for a missing or unreadable file, and that null is returned
            // as is, as it is after any exception.
            bitmap = BitmapFactory.decodeFile(filePath, o);

        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * decodes file path to bitmap and then resizes it to fit screensize
     * @param filePath
     * @return null if it fails
     */
    public static Bitmap loadImageBitmapFromFilePath(String filePath, int screenSize){
        // Sampling by a power of two limits memory during decode, then scaleBitmap brings the
        // width to at most screenSize. For example, 2000x1500 at 480 decodes at 500x375 and is
        // then scaled to 480x360.
        Bitmap bitmap = decodeFileToBitmap (filePath, screenSize);
        if (bitmap != null){
            bitmap = scaleBitmap (bitmap, screenSize);
            return bitmap;
        }
        return null;
    }

    /**
     * handle screen size diffs for different sized screens
     * @param context
     * @param dipValue
     * @return
     */
    public static float dipToPixels(Context context, float dipValue) {
        // The metrics come from the first context ever passed and stay in the static field; later
        // calls ignore their own context's metrics.
        if (metrics == null){
            metrics = context.getResources().getDisplayMetrics();
        }
        // Pixels equal dip times density, so 200 dip at density 2.0 gives 400.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Caps the result height at 200 dp. A landscape image first tries the full screenSize width,
     * keeping its aspect ratio. With maxHeight 400, 1000x500 at screenSize 480 gives height 240,
     * under the cap, so the result is 480x240.
     */
    public static Bitmap scaleBitmap(Context context, Bitmap src, int screenSize) {
        double srcwidth = (double)src.getWidth();
        double srcheight = (double)src.getHeight();
        Bitmap bitmap;
        int maxHeight = (int) Utils.dipToPixels(context, 200);
        if (srcwidth > srcheight){
            double whRatio = srcheight/srcwidth;
            //for horizontal pictures
            int height  = (int)(whRatio*screenSize);
            if (height < maxHeight){
                bitmap = Bitmap.createScaledBitmap(src, screenSize, height, true);
            } else {
                // Too tall at full width, so the height is pinned to maxHeight and the width
                // follows the ratio: 1000x500 at screenSize 1080 would be 540 high, so the result
                // becomes 800x400.
                int new_width = (int)(srcwidth*maxHeight/srcheight);
                bitmap = Bitmap.createScaledBitmap(src, new_width, maxHeight, true);
            }

        } else {
            // Square and portrait images always end at maxHeight, scaled up or down; 300x600 with
            // maxHeight 400 becomes 200x400.
            int new_width = (int)(srcwidth*maxHeight/srcheight);
            bitmap = Bitmap.createScaledBitmap(src, new_width, maxHeight, true);
        }
        return bitmap;
    }

    /**
     * Only a width is requested; reqHeight follows the image's own aspect ratio. Traced for
     * 2000x1500 and reqWidth 480: reqHeight is 360 and the halves are 1000x750. The loop passes at
     * 1 (750>360, 1000>480) and at 2 (375>360, 500>480), then stops at 4 since 187 is not above
     * 360, so 4 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        double whRatio = (double) height / width;
        int reqHeight = (int) (reqWidth * whRatio);
        int inSampleSize = 1;
        // Because reqHeight shares the image's ratio, an image no wider than reqWidth keeps a
        // sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Never enlarges the image: the width is screenSize or the source width, whichever is smaller.
     * 1000x500 at 480 gives 480x240, while 300x600 at 480 keeps 300x600.
     */
    public static Bitmap scaleBitmap(Bitmap src, int screenSize) {
        double srcwidth = (double)src.getWidth();
        double srcheight = (double)src.getHeight();
        Bitmap bitmap;
        int width = screenSize;
        if (srcwidth < width){
            //don't upscale pictures narrower than the target width
            width = (int) srcwidth;
        }
        double whRatio = srcheight/srcwidth;
        // The height follows the source ratio, truncated toward zero by the int cast.
        int height  = (int)(width*whRatio);
        bitmap = Bitmap.createScaledBitmap(src, width, height, true);
        return bitmap;
    }

    /**
     * Unlike scaleBitmap, this also enlarges: 300x600 at screenSize 480 becomes 480x960. A null
     * screenSize keeps the source width, producing a same-size copy.
     */
    public static Bitmap forceScaleBitmap(Bitmap src, Integer screenSize) {
        double srcwidth = (double)src.getWidth();
        double srcheight = (double)src.getHeight();
        Bitmap bitmap;
        int width = screenSize == null ? (int)srcwidth : screenSize.intValue();
        double whRatio = srcheight/srcwidth;
        int height  = (int)(width*whRatio);
        bitmap = Bitmap.createScaledBitmap(src, width, height, true);
        return bitmap;
    }

    /**
     * Scales both sides by the factor: 800x600 at 0.5 gives 400x300, and at 2.0 gives 1600x1200.
     * Bitmap.createScaledBitmap rejects a width or height of zero or less, so a factor small
     * enough to truncate a side to 0 throws.
     */
    public static Bitmap forceScaleBitmap (Bitmap src, double scalefactor){
        double srcwidth = src.getWidth();
        double srcheight = src.getHeight();
        int width = (int)(srcwidth * scalefactor);
        double whRatio = srcheight/srcwidth;
        int height  = (int)(width*whRatio);
        Bitmap bitmap = Bitmap.createScaledBitmap(src, width, height, true);
        return bitmap;
    }

    /**
     *
     * @param activity - the activity who is capturing the image
     * @param requestCode - which kind of image was it
     * @param resultCode - what was the result of that activity
     * @param data - multimedia data
     * @return
     */
    public static Uri getSelectedMediaUri(Activity activity, int requestCode, int resultCode, Intent data){
        // Returns null for any request code other than the two pick codes, and for any result
        // other than RESULT_OK.
        Uri selectedImageUri = null;
        switch (requestCode){
            case PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK){
                    // For the gallery, the chosen item's Uri comes from the returned Intent's
                    // data.
                    Uri uri = data.getData();
                    selectedImageUri = uri;
                }
                break;
            case PICK_Camera_IMAGE:
                if (resultCode == Activity.RESULT_OK){
                    // For the camera, the Uri comes from the static imageUri set when the capture
                    // was launched, not from the returned Intent, because the capture was told to
                    // write to that Uri through EXTRA_OUTPUT.
                    Uri uri = imageUri;
                    selectedImageUri = uri;
                } else if(resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(activity, "Picture was not taken", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "Picture was not taken", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return selectedImageUri;
    }

    /**
     * Shows a titled list built from R.array.upload. Item index 0 launches the camera; any other
     * index opens the image picker. Both report back to this activity's onActivityResult with the
     * matching request code.
     */
    public static void selectImage(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.create();
        dialog.setTitle(R.string.upload_header)
                .setItems(R.array.upload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            try {
                                String fileName = "new-photo-name.jpg";
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, fileName);
                                values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
                                //imageUri is kept in Utils so the result can be read in getSelectedMediaUri
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Assigned before the camera starts, so a new launch replaces the
                                // Uri of any earlier capture not yet collected.
                                imageUri = Utils.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                                // EXTRA_OUTPUT asks the camera app to write the full-size image to
                                // this file Uri.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                activity.startActivityForResult(intent, PICK_Camera_IMAGE);
                            } catch (Exception e) {
                                // Any failure while preparing or launching the capture shows a
                                // toast instead of propagating out of the click handler.
                                if (activity != null && activity.getApplicationContext() != null){
                                    Toast.makeText(activity.getApplicationContext(), "Could not select image", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            try {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                activity.startActivityForResult(
                                        Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                            } catch (Exception e) {
                                if (activity != null && activity.getApplicationContext() != null){
                                    Toast.makeText(activity.getApplicationContext(), "Could not select image", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
        dialog.show();
    }


    /**
     * Same flow as the activity variant, but requests go through the fragment, so results arrive
     * in the fragment's onActivityResult. The whole setup sits in a try whose exceptions are
     * dropped, so if the dialog cannot be built nothing is shown.
     */
    public static void selectImage(final Fragment fragment) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
            dialog.create();
            dialog.setTitle(R.string.upload_header)
                    .setItems(R.array.upload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                String fileName = "new-photo-name.jpg";
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, fileName);
                                values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
                                //imageUri is kept in Utils so the result can be read in getSelectedMediaUri
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                try {
                                    imageUri = Utils.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    fragment.startActivityForResult(intent, PICK_Camera_IMAGE);
                                } catch (Exception e) {
                                    // The toast is shown only while the fragment is still
                                    // attached, since getActivity() can be null once it is
                                    // detached.
                                    if (Utils.isFragmentUIActive(fragment)){
                                        Toast.makeText(fragment.getActivity().getApplicationContext(), "Could not select image", Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                try {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    fragment.startActivityForResult(
                                            Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                                } catch (Exception e) {
                                    // This branch shows the exception's own message rather than a
                                    // fixed text.
                                    Toast.makeText(fragment.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Create a file Uri for saving an image
     */
    public static Uri getOutputMediaFileUri(int type){
        // Wraps the File from getOutputMediaFile in a file-scheme Uri.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Create a File for saving an image
     */
    public static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // When the folder cannot be created the method returns null, so callers must expect a
            // null File.
            if (! mediaStorageDir.mkdirs()){
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile = null;
        // The name comes from the current time to the second, following the pattern
        // IMG_yyyyMMdd_HHmmss.jpg, so two captures in the same second map to the same file. The
        // file is only named here, not created.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        }
        return mediaFile;
    }

    @SuppressWarnings("deprecation")
    public static String getMediaPath (Activity activity, Uri contentUri){
        String result = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor's lifecycle to the activity. Only the DATA column, which
        // holds the file path, is read from the first row; a null cursor gives a null result.
        Cursor cursor = activity.managedQuery(contentUri, projection, null, null, null);
        if(cursor != null){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        return result;
    }


    /**
     * Compresses to JPEG at quality 100. NO_WRAP produces a single Base64 line with no line
     * breaks.
     */
    public static String getBitmapAsEncodedString (Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        return encodedImage;
    }

    /**
     * Looks the country up in three steps: by the SIM's ISO code, then by the user's profile
     * country name, then falls back to the empty string. Null is returned only when reading the
     * raw country list throws an IOException.
     */
    public static String getUserCountryCode (Context context, RestClient application) {
        String countryCode = null;
        try {
            ArrayList<Country> countries = Utils.getCountries(context);
            TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing or blank SIM code is replaced before matching, and the comparisons below
            // ignore case, so upper- and lower-case codes both match.
            String iso_code = tMgr.getSimCountryIso();
            if (iso_code == null || iso_code.trim().isEmpty()){
                iso_code = "NG"; //default to Nigeria
            }
            for (int i = 0; i < countries.size(); i++){
                Country c = countries.get(i);
                // Each country's ISO field holds two codes separated by a colon; a match on either
                // one selects that country.
                String[] iso = c.getCountryIsoCode().split(":");
                String firstIso = iso[0].trim();
                String secIso = iso[1].trim();
                if (iso_code.equalsIgnoreCase(firstIso) || iso_code.equalsIgnoreCase(secIso)){
                    countryCode = c.getCode();
                    break;
                }
            }
            if (countryCode == null){
                // The profile name must equal the country's name ignoring case, with no trimming
                // or partial matching.
                String countryName = application.getCurrentUser().getCountry();
                if (countryName != null){
                    for (int i = 0; i < countries.size(); i++){
                        Country c = countries.get(i);
                        if (countryName.equalsIgnoreCase(c.getName())){
                            countryCode = c.getCode();
                            break;
                        }
                    }
                }
            }
            // Neither lookup matched, so callers get "" rather than null on this path.
            if (countryCode == null){
                countryCode = "";
            }
            return countryCode;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return countryCode;
    }

    /**
     * Each line of the raw resource becomes one Country: comma-separated name, ISO pair and an
     * optional third field with the code. Lines with only two fields leave the code unset, so a
     * SIM match on such a country yields null and getUserCountryCode falls through to the name
     * lookup.
     */
    public static ArrayList<Country> getCountries(Context context) throws IOException {
        ArrayList<Country> countries = new ArrayList<Country>();
        InputStream inputStream = context.getResources().openRawResource(R.raw.countries);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = reader.readLine();
        while (line != null){
            Country country = new Country();
            String[] countryFields = line.split(",");
            country.setName(countryFields[0]);
            country.setCountryIsoCode(countryFields[1]);
            if (countryFields.length == 3){
                country.setCode(countryFields[2]);
            }
            countries.add(country);
            line = reader.readLine();
        }
        // Closing the reader also closes the wrapped raw resource stream.
        reader.close();
        return countries;
    }

    /**
     * Builds and shows a guide overlay pointing at view. The two descriptions are joined with line
     * breaks, the overlay is dismissed by touching outside it, and listener receives the guide's
     * callbacks.
     */
    public static void showHint(Activity app, GuideListener listener, String title, String description1, String description2, View view){
        new GuideView.Builder(app)
          .setTitle(title)
          .setContentText(description1 +"\n" + description2 + "\n")
          .setTargetView(view)
          .setDismissType(DismissType.outside)
          .setGuideListener(listener)
          .build()
          .show();

    }

    /**
     * Every line of the raw resource becomes one level as is, in file order; blank lines become
     * levels with an empty name.
     */
    public static ArrayList<SchoolLevel> getSchoolevel(Context context) throws IOException {
        ArrayList<SchoolLevel> schoollevel = new ArrayList<SchoolLevel>();
        InputStream inputStream = context.getResources().openRawResource(R.raw.school_level);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = reader.readLine();
        while (line != null){
            SchoolLevel schoolLevel = new SchoolLevel();
            String schoollevelname = line;
            schoolLevel.setLevel(schoollevelname);
            schoollevel.add(schoolLevel);
            line = reader.readLine();
        }
        reader.close();
        return schoollevel;
    }

    /**
     * Treats the literal text "null" in any case as empty, as well as whitespace-only strings, so
     * "  ", "NULL" and null all return true.
     */
    public static boolean isStringNullOrEmpty(String string) {
        return (string == null || string.equalsIgnoreCase("null") || string.trim().isEmpty());
    }

    /**
     * Returns the stored credentials string, or "" if none is saved. The like and flag methods
     * prefix it with "Basic " and pass it as the first argument of each API call.
     */
    public static String loadCredentials(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String credentials = prefs.getString("credentials", "");
        return credentials;
    }

    /**
     * An instance method, unlike the rest of the class; it ignores its argument and always returns
     * the same message.
     */
    public String returnError (RetrofitError error){
        return "Error making request";
    }

    /**
     * All five checks must pass. Async callbacks in this class run this check before using
     * getActivity(), because the fragment may have gone by the time a response arrives.
     */
    public static boolean isFragmentUIActive(Fragment fragment) {
        return fragment != null
                && fragment.getActivity() != null
                && fragment.isAdded()
                && !fragment.isDetached()
                && !fragment.isRemoving();
    }

    /**
     * The flag is stored as a string, not a boolean. Any non-empty value other than "false" in any
     * case counts as true, so "true" and "1" both return true, while a missing key returns false.
     */
    public static Boolean hasUpdatedFavorite (Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hasUpdatedFavorite = prefs.getString("hasUpdatedFavorite", "");
        if (hasUpdatedFavorite != null && !hasUpdatedFavorite.isEmpty() &&!hasUpdatedFavorite.equalsIgnoreCase("false")){
            return true;
        }
        return false;
    }

    /**
     * Needs the ACCESS_NETWORK_STATE permission. It reports that a network is connected, not that
     * any server can be reached through it.
     */
    public static boolean isNetworkAvailable(Context c)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Flattens the report into one list: a title row for each subject, followed by that subject's
     * data rows. Two subjects with 3 and 2 data rows give 7 items, with titles at positions 0 and
     * 4.
     */
    public static ArrayList<PerformanceData> generatePerformanceData (PerformanceReportRS performanceReportRS) {
        ArrayList<PerformanceData> performanceDataList = new ArrayList<PerformanceData>();

        for (PerformanceReportSubjectRS prs : performanceReportRS.getResponses()) {

            // Create and add a performance item title
            PerformanceData performanceTitle = new PerformanceData();
            performanceTitle.setSubject(prs.getSubjectName());
            performanceTitle.setIsTitle(true);
            performanceDataList.add(performanceTitle);

            // Create and add performance data
            for (PerformanceReportDataRS prdrs : prs.getData()) {
                PerformanceData performanceData = new PerformanceData();
                performanceData.setIsTitle(false);
                performanceData.setRating(prdrs.getRating());
                performanceData.setScore(prdrs.getScore());
                // Each data row repeats its subject name, so a row can be read without looking
                // back to its title.
                performanceData.setSubject(prs.getSubjectName());
                performanceData.setTag(prdrs.getTag());
                performanceData.setId(prdrs.getId());
                performanceData.setAmount(prdrs.getAmount());
                performanceData.setTotalQuestions(prdrs.getTotalQuestions());
                performanceData.setPlan(prdrs.getPlan());
                performanceData.setHasPaid(prdrs.getHasPaid());
                performanceDataList.add(performanceData);
            }
        }
        return performanceDataList;
    }

    /**
     * Reads the comma-separated string stored under the key listName in the default preferences
     * and splits it into items.
     */
    public static String[] getCommentList(Context context, String listName) {
        String commentList = Utils.getStringFromPreferences(context, null, listName);
        String[] commentArray = convertStringToArray(commentList);
        return commentArray;
    }

    /**
     *
     * @param context
     * @return the string saved in shared preferences under the given key, or the given default if none is saved
     */
    public static String getStringFromPreferences(Context context, String deflt, String value) {
        // The parameter named value is the preference key, and deflt is returned when nothing is
        // stored under it.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String temp = sharedPreferences.getString(value, deflt);
        return temp;
    }

    /**
     * Stores nick under the key value. commit writes synchronously, and the method returns true
     * regardless of whether the commit succeeded.
     */
    public static boolean putStringInPreferences(Context context, String nick, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(value, nick);
        editor.commit();
        // Prints the key and value to standard output on every save.
        System.out.println("doing putting of :"+value +" - "+nick);
        return true;
    }

    /**
     * Plain split on commas: "a,,b" gives three items with an empty middle one, trailing empty
     * items are dropped, and "" gives a single empty item.
     */
    public static String[] convertStringToArray(String str){
        String[] arr = str.split(",");
        return arr;
    }

    /**
     * Reads the counter without changing it, starting from 0 when unset. Callers must call
     * incrementNotificationId to get a different number on the next read.
     */
    public static int getNextNotificationId (Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int notificationNumber = prefs.getInt("notificationNumber", 0);
        return notificationNumber;
    }

    /**
     * Expects text in the form dd-MM-yyyy HH:mm:ss followed by an RFC 822 zone offset. The parsed
     * instant is formatted in the default zone and re-read without an offset, so the string's
     * offset is resolved into local time at second precision. Any parse failure, null input
     * included, returns null.
     */
    public static Date generateCreatedDate (String date){
        Date date1 = null;
        try {
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");
            DATE_FORMAT.setTimeZone(TimeZone.getDefault());
            Date d = DATE_FORMAT.parse(date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            date1 = sdf.parse(DATE_FORMAT.format(d));
        } catch (Exception e){
            //do nothing
        }
        return date1;
    }

    /**
     * Copies the course into Bundle keys. plans is serialized with Gson into a JSON string so a
     * list of plan objects can travel as one string value.
     */
    public static Bundle getCourseDetailBundle (JambiteCourseItemRS course) {
        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        String plans = gson.toJson(course.getPlans());
        // The same id is stored twice, as a long under "courseId" and as an int under "course".
        bundle.putLong("courseId", course.getId());
        bundle.putString("courseTitle", course.getTitle());
        bundle.putString("subscriptionType", course.getSubscriptionType());
        bundle.putLong("subscriptionTimeLeft", course.getSubscriptionTimeLeft());
        bundle.putString("plans", plans);
        bundle.putString("formatted-title", course.getFormattedTitle());
        bundle.putString("courseTutor", course.getTutor());
        bundle.putString("courseDescription", course.getDescription());
        bundle.putString("courseTutorPicture", course.getTutorPicture());
        bundle.putString("coursePicture", course.getImageUrl());
        // Only these two fields are turned from null into ""; the other strings are stored as
        // given and may be null.
        bundle.putString("courseLearn", course.getWhatWouldYouLearn()==null?"":course.getWhatWouldYouLearn());
        bundle.putString("courseRequirement", course.getRequirements() == null?"":course.getRequirements());
        bundle.putInt("amount", course.getAmount());
        bundle.putString("courseDuration", course.getCourseDuration());
        bundle.putBoolean("following", course.getFollowing());
        bundle.putBoolean("isFree", course.getIsFree());
        bundle.putBoolean("courseHasExam", course.isHasExams());
        bundle.putBoolean("notAvailable", course.getNotAvailable());
        bundle.putBoolean("registeredForNotAvailableCourse", course.getRegisteredForNotAvailableCourse());
        bundle.putBoolean("isCanPreview", course.isCanPreview());
        bundle.putBoolean("disableAutoRenewSubscription", course.isDisableAutoRenewSubscription());
        bundle.putString("subStatus", course.getSubscriptionStatus());
        // The rate id is stored twice, as an int under "planId" and as its decimal text under
        // "plan".
        bundle.putInt("planId", course.getRateId());
        bundle.putString("plan", Integer.toString(course.getRateId()));
        bundle.putInt("course", course.getId());
        bundle.putInt("tutorUid", course.getTutorUid());
        bundle.putString("rating", course.getRatingOriginal());
        bundle.putInt("rateTotal", course.getTotalUserRatings());
        bundle.putInt("yourRating", course.getYourRating());
        bundle.putString("yourRatingText", course.getYourRatingText());
        ArrayList<String> relatedCourseTitles = new ArrayList<String>();
        ArrayList<Integer> relatedCourseIds = new ArrayList<Integer>();
        // The two lists are filled in step, so a title and its id share the same index.
        for (JambiteCourseItemRS item : course.getRelatedCourses()) {
            relatedCourseTitles.add(item.getTitle());
            relatedCourseIds.add(item.getId());
        }
        bundle.putIntegerArrayList("relatedCourseIds", relatedCourseIds);
        bundle.putStringArrayList("relatedCourseTitles", relatedCourseTitles);
        bundle.putString("back_to_fragment", "course_detail");
        return bundle;
    }

    /**
     * Copies only Integer, Boolean, Long and String values. Doubles, nested objects, arrays and
     * JSON nulls are skipped silently. Any exception during the walk yields null instead of a
     * partly filled bundle.
     */
    public static Bundle getBundleFromJsonObject(JSONObject jsonObject) {
        Bundle bundle = null;
        try {
            bundle = new Bundle();
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bundle = null;
        }

        return bundle;
    }

    /**
     * Reads, adds one and commits in sequence: a stored 4 becomes 5, and a missing value becomes
     * 1.
     */
    public static void incrementNotificationId (Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int notificationNumber = prefs.getInt("notificationNumber", 0);
        notificationNumber += 1;
        editor.putInt("notificationNumber", notificationNumber);
        editor.commit();
    }

    /**
     * Removes every exact, case-sensitive match of item from a comma-separated string: "a,b,a,c"
     * with "a" gives "b,c". Items are not trimmed, so " a" does not match "a".
     */
    public static String removeItemFromStringArray (String listString, String item){
        String[] arr = listString.split(",");
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < arr.length; i++){
            if (!arr[i].equals(item)){
                // The separator goes before every kept item except the first, so the result never
                // starts with a comma.
                builder.append(first ? "" : ",").append(arr[i]);
                first = false;
            }
        }
        return builder.toString();
    }

    /**
     * Updates the view optimistically before the request: it disables the button, plays a bounce,
     * shows the filled icon and adds one to the displayed count. The failure callback undoes all
     * of that; the success callback re-enables the button and, on a confirmed like, recomputes the
     * count from the item stored in the tag.
     */
    public static void likeTopic(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        YoYo.with(Techniques.BounceIn)
                .duration(800)
                .playOn(like);
        like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
        // Kept so the failure callback can restore the exact text that was shown before the
        // optimistic change.
        final String previousText = like.getText().toString();
        // The view's text must be a plain integer, because it is parsed directly as the current
        // like count.
        int likeCounter = Integer.parseInt(like.getText().toString());
        likeCounter++;
        like.setText(Integer.toString(likeCounter));
        application.apiService.likeTopic("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid, new retrofit.Callback<LikeRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up, 0, 0, 0);
                like.setText(previousText);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(LikeRS likeRS, Response response) {
                like.setEnabled(true);
                // Only a reply with success set and status 1 updates the count from the tag; any
                // other reply leaves the optimistic text in place.
                if (likeRS.getSuccess() && likeRS.getStatus() == 1) {
                    // The tag can be a response item or an Integer[] in which index 0 holds the
                    // vote count and index 1 the vote status; both the text and the tag are
                    // updated so the next toggle sees the new state.
                    if (like.getTag() instanceof UpdatesItemRS){
                        int count = ((UpdatesItemRS)like.getTag()).getVoteCount();
                        count += 1;
                        like.setText(Integer.toString(count));
                        ((UpdatesItemRS)like.getTag()).setVoteStatus(1);
                        ((UpdatesItemRS)like.getTag()).setVoteCount(count);
                    } else if (like.getTag() instanceof ForumTopicItemRS){
                        int count = ((ForumTopicItemRS)like.getTag()).getVoteCount();
                        count += 1;
                        like.setText(Integer.toString(count));
                        ((ForumTopicItemRS)like.getTag()).setVoteStatus(1);
                        ((ForumTopicItemRS)like.getTag()).setVoteCount(count);
                    } else if (like.getTag() instanceof Integer[]){
                        int count = ((Integer[])like.getTag())[0];
                        count += 1;
                        like.setText(Integer.toString(count));
                        ((Integer[])like.getTag())[1] = 1;
                        ((Integer[])like.getTag())[0] = count;
                    }
                }
            }
        });
    }

    /**
     * Reads the current vote status from the tag. Status 1 means already liked and leads to an
     * unlike; any other status, or a tag of another type, leads to a like.
     */
    public static void likeUnlikeTopic (Fragment fragment, RestClient application, TextView like, Integer cid){
        int voteStatus = 0;
        if (like.getTag() instanceof UpdatesItemRS){
            voteStatus = ((UpdatesItemRS)like.getTag()).getVoteStatus();
        } else if (like.getTag() instanceof Integer[]) {
            voteStatus = ((Integer[])like.getTag())[1];
        } else if (like.getTag() instanceof ForumTopicItemRS){
            voteStatus = ((ForumTopicItemRS)like.getTag()).getVoteStatus();
        }
        if (voteStatus == 1){
            //unlike it
            unlikeTopic(fragment, application, like, cid);
        } else {
            //like it
            likeTopic(fragment, application, like, cid);
        }
    }

    /**
     * Mirror of likeTopic: the outline icon is shown and the count drops by one before the
     * request, and failure restores the filled icon and the previous text.
     */
    public static void unlikeTopic (final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        YoYo.with(Techniques.BounceIn)
                .duration(800)
                .playOn(like);
        like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up, 0, 0, 0);
        final String previousText = like.getText().toString();
        int likeCounter = Integer.parseInt(like.getText().toString());
        likeCounter--;
        like.setText(Integer.toString(likeCounter));
        // Calls the dislike endpoint with the same "Basic " credentials string used for likes.
        application.apiService.dislikeTopic("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid, new retrofit.Callback<LikeRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
                like.setText(previousText);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(LikeRS likeRS, Response response) {
                like.setEnabled(true);
                // On a confirmed unlike, the count is recomputed from the tag minus one and the
                // stored vote status becomes 0.
                if (likeRS.getSuccess() && likeRS.getStatus() == 1) {
                    if (like.getTag() instanceof UpdatesItemRS){
                        int count = ((UpdatesItemRS)like.getTag()).getVoteCount();
                        count -= 1;
                        like.setText(Integer.toString(count));
                        ((UpdatesItemRS)like.getTag()).setVoteStatus(0);
                        ((UpdatesItemRS)like.getTag()).setVoteCount(count);
                    } else if (like.getTag() instanceof ForumTopicItemRS){
                        int count = ((ForumTopicItemRS)like.getTag()).getVoteCount();
                        count -= 1;
                        like.setText(Integer.toString(count));
                        ((ForumTopicItemRS)like.getTag()).setVoteStatus(0);
                        ((ForumTopicItemRS)like.getTag()).setVoteCount(count);
                    } else if (like.getTag() instanceof Integer[]){
                        int count = ((Integer[])like.getTag())[0];
                        count -= 1;
                        like.setText(Integer.toString(count));
                        ((Integer[])like.getTag())[1] = 0;
                        ((Integer[])like.getTag())[0] = count;
                    }
                }
            }
        });
    }

    /**
     * Comment version of the toggle: only a TopicReplyItemRS or an Integer[] tag is read, with
     * index 1 of the array holding the vote status; other tags count as not liked.
     */
    public static void likeUnlikeComment(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        int voteStatus = 0;
        if (like.getTag() instanceof TopicReplyItemRS){
            voteStatus = ((TopicReplyItemRS)like.getTag()).getVoteStatus();
        } else if (like.getTag() instanceof Integer[]) {
            voteStatus = ((Integer[])like.getTag())[1];
        }
        if (voteStatus == 1){
            //unlike it
            unlikeComment(fragment, application, like, cid);
        } else {
            //like it
            likeComment(fragment, application, like, cid);
        }
    }

    /**
     * Same optimistic pattern as unlikeTopic, applied to a comment and calling the comment dislike
     * endpoint.
     */
    public static void unlikeComment(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        YoYo.with(Techniques.BounceIn)
                .duration(800)
                .playOn(like);
        like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up, 0, 0, 0);
        final String previousText = like.getText().toString();
        int likeCounter = Integer.parseInt(like.getText().toString());
        likeCounter--;
        like.setText(Integer.toString(likeCounter));
        application.apiService.dislikeComment("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid, new retrofit.Callback<LikeRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
                like.setText(previousText);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(LikeRS likeRS, Response response) {
                like.setEnabled(true);
                // A confirmed unlike sets the tag's vote status to 0 and its count to one less
                // than before.
                if (likeRS.getSuccess() && likeRS.getStatus() == 1) {
                    if (like.getTag() instanceof TopicReplyItemRS){
                        int count = ((TopicReplyItemRS)like.getTag()).getVoteCount();
                        count -= 1;
                        like.setText(Integer.toString(count));
                        ((TopicReplyItemRS)like.getTag()).setVoteStatus(0);
                        ((TopicReplyItemRS)like.getTag()).setVoteCount(count);
                    } else if (like.getTag() instanceof Integer[]){
                        int count = ((Integer[])like.getTag())[0];
                        count -= 1;
                        like.setText(Integer.toString(count));
                        ((Integer[])like.getTag())[1] = 0;
                        ((Integer[])like.getTag())[0] = count;
                    }
                }
            }
        });
    }

    /**
     * Same optimistic pattern as likeTopic, applied to a comment and calling the comment like
     * endpoint.
     */
    public static void likeComment(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        YoYo.with(Techniques.BounceIn)
                .duration(800)
                .playOn(like);
        like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
        final String previousText = like.getText().toString();
        int likeCounter = Integer.parseInt(like.getText().toString());
        likeCounter++;
        like.setText(Integer.toString(likeCounter));
        application.apiService.likeComment("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid, new retrofit.Callback<LikeRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up, 0, 0, 0);
                like.setText(previousText);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(LikeRS likeRS, Response response) {
                like.setEnabled(true);
                // A confirmed like sets the tag's vote status to 1 and its count to one more than
                // before.
                if (likeRS.getSuccess() && likeRS.getStatus() == 1) {
                    if (like.getTag() instanceof TopicReplyItemRS){
                        int count = ((TopicReplyItemRS)like.getTag()).getVoteCount();
                        count += 1;
                        like.setText(Integer.toString(count));
                        ((TopicReplyItemRS)like.getTag()).setVoteStatus(1);
                        ((TopicReplyItemRS)like.getTag()).setVoteCount(count);
                    } else if (like.getTag() instanceof Integer[]){
                        int count = ((Integer[])like.getTag())[0];
                        count += 1;
                        like.setText(Integer.toString(count));
                        ((Integer[])like.getTag())[1] = 1;
                        ((Integer[])like.getTag())[0] = count;
                    }
                }
            }
        });
    }

    /**
     * Picks flag or unflag from the tag's flag status. For flags, an Integer[] tag holds the flag
     * status at index 0, unlike the like methods, where index 0 holds the count.
     */
    public static void flagUnflagContent(final Fragment fragment, final RestClient application, final TextView like, Integer cid, Integer contentType, Integer uid){
        int flagStatus = 0;
        if (like.getTag() instanceof ForumTopicItemRS){
            flagStatus = ((ForumTopicItemRS)like.getTag()).getFlagStatus();
        } else if (like.getTag() instanceof TopicReplyItemRS){
            flagStatus = ((TopicReplyItemRS)like.getTag()).getFlagStatus();
        } else if (like.getTag() instanceof Integer[]){
            flagStatus = ((Integer[])like.getTag())[0];
        }

        // Only NODE_CONTENT_TYPE goes to the node calls; every other value uses the comment calls.
        if (contentType == Utils.NODE_CONTENT_TYPE) {
            // node
            if (flagStatus == 1) {
                unFlagNode(fragment,application, like, cid);
            } else {
                flagNode(fragment,application, like, cid);
            }
        } else {
            // comment
            if (flagStatus == 1) {
                unFlagComment(fragment, application, like, cid);
            } else {
                flagComment(fragment, application, like, cid);
            }
        }
    }

    /**
     * Unlike the like methods, nothing on the view changes before the reply; the button is only
     * disabled until the server answers.
     */
    public static void unFlagNode(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        application.apiService.unflagNode("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid.intValue(), new retrofit.Callback<FlagRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(FlagRS flagRS, Response response) {
                like.setEnabled(true);
                // The bounce plays on every successful reply, before the success flag is checked.
                YoYo.with(Techniques.BounceIn)
                        .duration(800)
                        .playOn(like);
                // Only a reply with success set swaps in the empty flag icon and clears the flag
                // status stored in the tag; otherwise the view keeps its previous look.
                if (flagRS.getSuccess()) {
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_empty_24, 0, 0, 0);
                    if (like.getTag() instanceof ForumTopicItemRS){
                        ((ForumTopicItemRS)like.getTag()).setFlagStatus(0);
                    } else if (like.getTag() instanceof TopicReplyItemRS){
                        ((TopicReplyItemRS)like.getTag()).setFlagStatus(0);
                    } else if (like.getTag() instanceof Integer[]){
                        ((Integer[])like.getTag())[0] = 0;
                    }
                }
            }
        });

    }

    /**
     * Flags a node. The icon and the tag change only after the server confirms, switching to the
     * filled flag and status 1.
     */
    public static void flagNode(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        application.apiService.flagNode("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid.intValue(), new retrofit.Callback<FlagRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(FlagRS flagRS, Response response) {
                like.setEnabled(true);
                if (flagRS.getSuccess()) {
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
                    if (like.getTag() instanceof ForumTopicItemRS){
                        ((ForumTopicItemRS)like.getTag()).setFlagStatus(1);
                    } else if (like.getTag() instanceof Integer[]){
                        ((Integer[])like.getTag())[0] = 1;
                    } else if (like.getTag() instanceof TopicReplyItemRS){
                        ((TopicReplyItemRS)like.getTag()).setFlagStatus(1);
                    }
                }
            }
        });
    }

    /**
     * Same as unFlagNode but for a comment, and without the bounce animation.
     */
    public static void unFlagComment(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        application.apiService.unflagComment("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid.intValue(), new retrofit.Callback<FlagRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(FlagRS flagRS, Response response) {
                like.setEnabled(true);
                if (flagRS.getSuccess()) {
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_empty_24, 0, 0, 0);
                    if (like.getTag() instanceof ForumTopicItemRS){
                        ((ForumTopicItemRS)like.getTag()).setFlagStatus(0);
                    } else if (like.getTag() instanceof TopicReplyItemRS){
                        ((TopicReplyItemRS)like.getTag()).setFlagStatus(0);
                    } else if (like.getTag() instanceof Integer[]){
                        ((Integer[])like.getTag())[0] = 0;
                    }
                }
            }
        });
    }

    /**
     * Flags a comment. On a confirmed reply it shows the filled flag and sets status 1 in
     * whichever tag type the view carries.
     */
    public static void flagComment(final Fragment fragment, final RestClient application, final TextView like, Integer cid){
        like.setEnabled(false);
        application.apiService.flagComment("Basic " + loadCredentials(fragment.getActivity().getApplicationContext()), cid.intValue(), new retrofit.Callback<FlagRS>() {
            @Override
            public void failure(RetrofitError error) {
                like.setEnabled(true);
                if (Utils.isFragmentUIActive(fragment)){
                    application.displayError(fragment.getActivity(), error);
                }
            }

            @Override
            public void success(FlagRS flagRS, Response response) {
                like.setEnabled(true);

                YoYo.with(Techniques.BounceIn)
                        .duration(800)
                        .playOn(like);

                YoYo.with(Techniques.BounceIn)
                        .duration(800)
                        .playOn(like);
                if (flagRS.getSuccess()) {
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
                    if (like.getTag() instanceof ForumTopicItemRS){
                        ((ForumTopicItemRS)like.getTag()).setFlagStatus(1);
                    } else if (like.getTag() instanceof Integer[]){
                        ((Integer[])like.getTag())[0] = 1;
                    } else if (like.getTag() instanceof TopicReplyItemRS){
                        ((TopicReplyItemRS)like.getTag()).setFlagStatus(1);
                    }
                }
            }
        });
    }
}
