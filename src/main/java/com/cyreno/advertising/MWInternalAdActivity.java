/*
 * Shows a full-screen in-house ad in one of two modes, chosen by the "demoad" intent extra. With
 * demoad 0 or below, onCreate builds a white RelativeLayout holding a close button and a 320x250
 * dp image button that shows the asset named by "creative". Tapping that image calls clickAd,
 * which opens clickurl if an installed activity can handle it (firing triggerKochavaLink first
 * when kochavaurl and advertisingid are set), otherwise opens altclickurl, and then reports the
 * click to MWAdNetController. With demoad above 0, setupDemoAd builds a portrait AbsoluteLayout
 * survey instead: gender when demoad is 1, age range otherwise; the answer is stored in the
 * "MWAds" preferences and a thank-you dialog follows. Back, both close buttons, the dialog's Ok
 * and a failure in onCreate all end in dismiss, which finishes the activity and notifies
 * MWAdNetController.
 */
package com.cyreno.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Formatter;
import java.util.List;

public class MWInternalAdActivity extends Activity {


    /**
     * Asset name of the ad image, read from the intent extras in onCreate and passed to
     * loadAdImage.
     */
    private String    creative;
    private String    clickurl;
    private String    altclickurl;
    private String    kochavaurl;
    private String    advertisingid;

    /**
     * Values of 0 or below give the normal ad, 1 gives the gender survey, and any higher value
     * gives the age survey.
     */
    private int       demoAd;
    /**
     * Screen size in physical pixels, set only in setupDemoAd; all demo layout math divides by mh,
     * so these must be filled before setupDemoButtons runs.
     */
    private int       mw;
    private int       mh;
    private AlertDialog.Builder builder;
    /**
     * Guards that let only the first answer tap save a value and open the thank-you dialog;
     * nothing in this class resets them.
     */
    private boolean   agePressed;
    private boolean   genderPressed;


    private MWInternalCloseButton closeButton;
    private RelativeLayout relativeLayout;
    private AbsoluteLayout absoluteLayout;      //demo
    private ImageButton    imageButton;
    private ImageView      demoBackground;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any Throwable in this block, including one from a missing extras bundle, is caught at
        // the bottom and closes the activity through dismiss.
        try {
            creative      = getIntent().getExtras().getString("creative");
            clickurl      = getIntent().getExtras().getString("clickurl");
            altclickurl   = getIntent().getExtras().getString("altclickurl");
            kochavaurl    = getIntent().getExtras().getString("kochavaurl");
            advertisingid = getIntent().getExtras().getString("advertisingid");
            demoAd        = getIntent().getExtras().getInt   ("demoad", 0);

            // The demo path returns early, so the orientation reset and the standard layout below
            // are never built for it.
            if (demoAd > 0){
                setupDemoAd();
                return;
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // create the layout -
            relativeLayout = new RelativeLayout(this);
            relativeLayout.setBackgroundColor(0xFFFFFFFF);
            relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            // set up the close button -
            closeButton = new MWInternalCloseButton(this);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dismiss();
                }
            });
            relativeLayout.addView(closeButton, ViewGroup.LayoutParams.FILL_PARENT);





            imageButton = new ImageButton(this);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickAd();
                }
            });

            // A fixed 320x250 dp slot centred in the parent; loadAdImage scales the creative to
            // the same pixel size so it fills the slot.
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(convertDipToPx(this, 320), convertDipToPx(this, 250));
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageButton.setLayoutParams(imageParams);
            relativeLayout.addView(imageButton);


            // Must run after imageButton is assigned, because loadAdImage sets its bitmap directly
            // on that field.
            loadAdImage(creative);

            setContentView(relativeLayout);
        }

        catch (Throwable t) {
            t.printStackTrace();
            dismiss();
        }
    }


    /**
     * Saves under "MWGender" in the private "MWAds" preferences with a synchronous commit; any
     * error is swallowed, so the caller still goes on to showThanks.
     */
    private void saveGender(String gender){
        try {
            SharedPreferences.Editor editor = getSharedPreferences("MWAds", Context.MODE_PRIVATE).edit();
            editor.putString("MWGender", gender);
            editor.commit();
        }
        catch (Throwable t) {}
    }


    private void saveAge(String age){
        try {
            SharedPreferences.Editor editor = getSharedPreferences("MWAds", Context.MODE_PRIVATE).edit();
            editor.putString("MWAgeRange", age);
            editor.commit();
        }
        catch (Throwable t) {}
    }



    /**
     * Builds one age button at absolute position (x, y) from asset "AdAge<age>.png", adds it to
     * absoluteLayout and returns it so the caller can attach its click handler.
     */
    private ImageButton ageButton(String age, int x, int y){
        // width scaled against a 9:16 reference aspect ratio
        double btnWidth = (0.41d * mw * (0.5625d / (mw/(double)mh)));
        // Example: on 1080x1920, mw/mh is 0.5625, so the factor is 1; bw is 442 (0.41*1080 = 442.8
        // truncated), and bh is 503.
        int bw = (int)btnWidth;
        int bh = (int)(1.14d * bw);
        ImageButton btnAge = new ImageButton(this);
        btnAge.setImageBitmap(loadBitmap("AdAge" + age + ".png", bw, bh));
        AbsoluteLayout.LayoutParams ps = new AbsoluteLayout.LayoutParams(bw, bh, x, y);
        btnAge.setLayoutParams(ps);
        btnAge.setBackgroundColor(Color.TRANSPARENT);
        btnAge.setPadding(0, 0, 0, 0);
        btnAge.setScaleType(ScaleType.CENTER);
        absoluteLayout.addView(btnAge, ViewGroup.LayoutParams.FILL_PARENT);
        // Darkens the image with a grey multiply filter while pressed and clears it on up, cancel
        // or outside; returning false passes the event on, so the click listener still fires.
        btnAge.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent e){
                if (!(v instanceof ImageView)){return false;}
                ImageView ib = (ImageView)v;
                if (e.getAction() == MotionEvent.ACTION_DOWN){ib.setColorFilter(Color.rgb(123, 123, 123), Mode.MULTIPLY);}
                if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_OUTSIDE){ib.clearColorFilter();}
                return false;
            }
        });
        return btnAge;
    }


    /**
     * Places the question image and the answer buttons on absoluteLayout using fractions of mw and
     * mh. demoAd 1 gives two gender buttons side by side; any other value gives a 2x2 grid of age
     * buttons.
     */
    private void setupDemoButtons(){
        // Uses the same aspect correction as ageButton. On 1080x1920 the question image is 734x535
        // px, centred at dx 173 and placed 40 px from the top.
        double tw = 0.68d * mw * (0.5625d / (mw/(double)mh));
        int tw2 = (int) tw;
        int th2 = (int) (0.73d * tw2);
        int dx = (mw - tw2)/2;
        int dy = (int)(mh * 0.021d);

        ImageView descText = new ImageView(this);
        AbsoluteLayout.LayoutParams ps = new AbsoluteLayout.LayoutParams(tw2, th2, dx, dy);
        descText.setLayoutParams(ps);
        absoluteLayout.addView(descText, ViewGroup.LayoutParams.FILL_PARENT);

        if (demoAd == 1){
            descText.setImageBitmap(loadBitmap("AdTextGender.png", tw2, th2));
            // Gender buttons take 0.41 of the width with no aspect correction. On 1080x1920 they
            // are 442x587 px at y 806; dx 49 centres the male button in the left half, and femx
            // 589 mirrors it into the right half.
            double ms = 0.41d * mw;
            int mf = (int)ms;
            int mfh = (int)(1.33d * mf);
            dy = (int)(0.42d * mh);
            dx = ((mw/2) - mf)/2;
            ImageButton btnMale = new ImageButton(this);
            btnMale.setImageBitmap(loadBitmap("AdMale.png", mf, mfh));
            ps = new AbsoluteLayout.LayoutParams(mf, mfh, dx, dy);
            btnMale.setLayoutParams(ps);
            btnMale.setBackgroundColor(Color.TRANSPARENT);
            btnMale.setPadding(0, 0, 0, 0);
            btnMale.setScaleType(ScaleType.CENTER);
            absoluteLayout.addView(btnMale, ViewGroup.LayoutParams.FILL_PARENT);

            btnMale.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent e){
                    if (!(v instanceof ImageView)){return false;}
                    ImageView ib = (ImageView)v;
                    if (e.getAction() == MotionEvent.ACTION_DOWN){ib.setColorFilter(Color.rgb(123, 123, 123), Mode.MULTIPLY);}
                    if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_OUTSIDE){ib.clearColorFilter();}
                    return false;
                }
            });

            btnMale.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Both gender buttons share genderPressed, so a second tap on either one does
                    // nothing.
                    if (genderPressed){return;}
                    genderPressed = true;
                    saveGender("M");
                    showThanks();
                }
            });
            int femx = mw - mf - dx;
            ImageButton btnFemale = new ImageButton(this);
            btnFemale.setImageBitmap(loadBitmap("AdFemale.png", mf, mfh));
            ps = new AbsoluteLayout.LayoutParams(mf, mfh, femx, dy);
            btnFemale.setLayoutParams(ps);
            btnFemale.setBackgroundColor(Color.TRANSPARENT);
            btnFemale.setPadding(0, 0, 0, 0);
            btnFemale.setScaleType(ScaleType.CENTER);
            absoluteLayout.addView(btnFemale, ViewGroup.LayoutParams.FILL_PARENT);

            btnFemale.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e){
                    if (!(v instanceof ImageView)){return false;}
                    ImageView ib = (ImageView)v;
                    if (e.getAction() == MotionEvent.ACTION_DOWN){ib.setColorFilter(Color.rgb(123, 123, 123),Mode.MULTIPLY);}
                    if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_OUTSIDE){ib.clearColorFilter();}
                    return false;
                }
            });

            btnFemale.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (genderPressed){return;}
                    genderPressed = true;
                    saveGender("F");
                    showThanks();
                }
            });
        }
        else {
            descText.setImageBitmap(loadBitmap("AdTextAge.png", tw2, th2));
            // mf and mfh must match the size ageButton computes, because they position the grid.
            // On 1080x1920 the first row sits at y 710 with x 49 and 589.
            double ms = 0.41d * mw * (0.5625d / (mw/(double)mh));
            int mf = (int)ms;
            int mfh = (int)(1.14d * mf);
            dy = (int)(0.37d * mh);
            dx = ((mw/2) - mf)/2;
            ageButton("18-34", dx, dy).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (agePressed){return;}
                    agePressed = true;
                    saveAge("18-34");
                    showThanks();
                }
            });

            int age35x = mw - mf - dx;
            ageButton("35-44", age35x, dy).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (agePressed){return;}
                    agePressed = true;
                    saveAge("35-44");
                    showThanks();
                }
            });

            dx = ((mw/2) - mf)/2;
            // The second row starts one button height plus 2% of mh below the first; on 1080x1920
            // that is 710 + 503 + 38 = 1251.
            dy = dy + mfh + (int)(0.02d * mh);
            ageButton("45-55", dx, dy).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (agePressed){return;}
                    agePressed = true;
                    saveAge("45-55");
                    showThanks();
                }
            });


            age35x = mw - mf - dx;
            ageButton("56+", age35x, dy).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (agePressed){return;}
                    agePressed = true;
                    saveAge("56+");
                    showThanks();
                }
            });
        }
    }


    /**
     * Builds the demo survey screen. It forces portrait and fullscreen, reads the pixel size into
     * mw and mh, then adds views to one AbsoluteLayout in this order: background, question and
     * answers, privacy button, close button. Later views draw above the background.
     */
    private void setupDemoAd(){
        //Set portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Get physical pixels res.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mw = dm.widthPixels;
        // These must be set before the loadBitmap and setupDemoButtons calls below, since every
        // size and position is derived from them.
        mh = dm.heightPixels;

        //Remove Android bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        absoluteLayout = new AbsoluteLayout(this);
        absoluteLayout.setBackgroundColor(0xFFFFFFFF);
        absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        demoBackground = new ImageView(this);
        demoBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(mw, mh, 0, 0));
        demoBackground.setImageBitmap(loadBitmap("AdDemoBackground.jpg", mw, mh));
        absoluteLayout.addView(demoBackground, ViewGroup.LayoutParams.FILL_PARENT);
        setupDemoButtons();


        ImageButton x = new ImageButton(this);                                                              // privacy policy button
        x.setBackgroundColor(Color.TRANSPARENT);
        x.setPadding(0, 0, 0, 0);
        x.setScaleType(ScaleType.CENTER);
        x.setPadding(0, 0, 0, 0);
        // The privacy button is 0.38 of the width with a 0.15 height ratio, placed 2% from the
        // left and 4 px above the bottom; on a 1080-wide screen it is 410x61 px.
        double ky = 0.38d * mw;                                                                             // winwidth multiplier
        int kx2 = (int)ky;
        int ky2 = (int)(0.15d * kx2);
        x.setImageBitmap(loadBitmap("AdPrivacy.png", kx2, ky2));
        int kdx = (int)(0.02d * mw);
        int kdy = mh - ky2 - 4;
        x.setLayoutParams(new AbsoluteLayout.LayoutParams(kx2, ky2, kdx, kdy));
        absoluteLayout.addView(x, ViewGroup.LayoutParams.FILL_PARENT);


        // Opens the privacy page in whatever handles the view intent; a failure such as having no
        // handler is caught and ignored.
        x.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    String link = "https://www.appmaker.example/androideulaprivacy.php";
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(link));
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(viewIntent);
                }
                catch (Throwable t) {}
            }
        });

        // The close button is a square 9% of the width, placed 2 px from the top and right edges;
        // on a 1080-wide screen it is 97 px at x 981.
        int cdim = (int)(0.09d * mw);
        int cdim2 = mw - cdim - 2;
        x = new ImageButton(this);                                                              // close button, top right
        x.setBackgroundColor(Color.TRANSPARENT);
        x.setPadding(0, 0, 0, 0);
        x.setScaleType(ScaleType.CENTER);
        x.setPadding(0, 0, 0, 0);
        x.setImageBitmap(loadBitmap("AdDemoClose.png", cdim, cdim));
        x.setLayoutParams(new AbsoluteLayout.LayoutParams(cdim, cdim, cdim2, 2));
        absoluteLayout.addView(x, ViewGroup.LayoutParams.FILL_PARENT);


        x.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dismiss();
                }
                catch (Throwable t) {}
            }
        });
        setContentView(absoluteLayout);
    }


    /**
     * Sends the tracking request on a new thread so the caller is never blocked. The id fills the
     * %s placeholder in the URL, and "0" is used when androidId is null.
     */
    public static void triggerKochavaLink(final String androidId , final String url){
        final String androidid = androidId;
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    String my_Id = "0";
                    String url2 = url;
                    if (androidid != null){my_Id = androidid;}
                    if (url.contains("%s")){
                        url2 = new Formatter().format(url2, my_Id).toString();  // URL
                    }
                    else{
                        Log.e("MWInternalAdActivity", "triggerKochavaLink() Error: No %s present in Kochava URL (attempting to rectify)");
                        Log.e("MWInternalAdActivity", "triggerKochavaLink() URL = " + url2);
                        // Rewrites the "device_id=device_id" pattern into a placeholder and fills
                        // it; without that pattern, the URL is requested unchanged.
                        if (url.contains("device_id=device_id")){
                            url2 = url.replace("device_id=device_id", "device_id=%s");
                            url2 = new Formatter().format(url2, my_Id).toString();
                        }
                    }
                    // Any exception here is logged at info level and dropped, including a
                    // Formatter error from other percent sequences in the URL.
                    URL kochavaURL = new URL(url2);

                    HttpURLConnection con = (HttpURLConnection)kochavaURL.openConnection();
                    // Opening the input stream sends the HTTP GET; the response body is never read
                    // before disconnecting.
                    con.getInputStream();
                    con.disconnect();
                }
                catch (Throwable t) {
                    Log.i("MWInternalAdActivity", "Exception", t); }
            }
        });
        thread.start();
    }


    /**
     * Tracking fires only on the clickurl branch; the altclickurl fallback skips it.
     * internalAdClicked is reached only if startActivity did not throw.
     */
    private void clickAd(){

        try {
            Intent viewIntent;
            viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickurl));
            if (isCallable(viewIntent)){
                // Tracking needs a non-blank kochavaurl and a non-null advertisingid.
                if (kochavaurl != null && kochavaurl.trim().length() > 0 && advertisingid != null){
                    triggerKochavaLink(advertisingid, kochavaurl);
                }

                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(viewIntent);
            }
            else {
                viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(altclickurl));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(viewIntent);
            }

            MWAdNetController.internalAdClicked();
        }
        catch (Throwable t) {}
    }


    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY; any error counts as not
     * callable, which sends clickAd to altclickurl.
     */
    private boolean isCallable(Intent intent){
        try {
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Throwable t) {
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        // Back goes through dismiss rather than only finishing, so the controller learns that the
        // ad closed.
        dismiss();
    }



   /**
    * Decodes an asset and scales it to exactly w by h, ignoring its aspect ratio. Returns null
    * when the asset is missing or cannot be decoded.
    */
   private Bitmap loadBitmap(String bitmapName, int w, int h) {
       Bitmap bitmap = null;
       InputStream is = null;

       try {
           is = getAssets().open(bitmapName);
           bitmap = BitmapFactory.decodeStream(is);
           if (bitmap !=null) bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
           is.close();
       }
       catch (Throwable t) { t.printStackTrace(); return null;}
       return bitmap;
   }

   /**
    * Scales the creative to the 320x250 dp slot. If the asset is missing or cannot be decoded, the
    * button keeps no image and the ad screen still shows.
    */
   private void loadAdImage(String adname) {

       InputStream is = null;

       try {
           is = getAssets().open(adname);
           Bitmap bitmap = BitmapFactory.decodeStream(is);
           if (bitmap != null) {
               bitmap = Bitmap.createScaledBitmap(bitmap, convertDipToPx(this, 320), convertDipToPx(this, 250), true);
               imageButton.setImageBitmap(bitmap);
           }
           is.close();
       }
       catch (Throwable t) {}

   }

   private void log(String s){
        Log.e("MWInternalAdActivity", s);
   }

    private void showThanks(){
        builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must press Ok, which closes it and then the
        // activity through dismiss.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dismiss();
                    }
                });
        builder.setMessage("Thank you. ")
               .setTitle("");
       builder.create().show();
    }


    private void dismiss(){
        try {
            // finish only schedules teardown, so internalDismissed runs right after it while the
            // activity still exists; errors from either call are swallowed.
            finish();
            MWAdNetController.internalDismissed();
        } catch (Throwable t){}
    }




    /**
     * Example: 320 dip at density 2.0 gives 640 px; a fractional result is truncated toward zero.
     */
    private int convertDipToPx(Context context, int dip){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }



    /**
     * A square 50 dp button labelled "X", pinned to the top-right corner of its RelativeLayout
     * parent.
     */
    class MWInternalCloseButton extends Button {
        /**
         * Field initialisers run after super(context), so getContext is already valid here.
         */
        public final int size = convertDipToPx(getContext(), 50);

        private Drawable background;

        @SuppressLint("NewApi")
        protected MWInternalCloseButton(Context context) {
            super(context);
            setWidth(size);
            setHeight(size);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            setText("X");
            // Reapplies the button's own default background, picking the setter by API level
            // because setBackground exists only from Jelly Bean on.
            background = getBackground();

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                setBackgroundDrawable(background);
            }
            else {
                setBackground(background);
            }

            setGravity(Gravity.CENTER);

            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            setLayoutParams(lp);

        }
    }
}
