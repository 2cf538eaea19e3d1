/*
 * Intro slideshow that shows one of five layouts, chosen by the "slide" extra. Buttons or swipes,
 * fed through a gesture detector, start a new instance of this activity with the neighbouring
 * index. Close goes to the main screen.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.utils.SwipeGestureListener;

public class RegistrationSlidesActivity extends Activity {
    public static final String TAG = RegistrationSlidesActivity.class.getName();

    private int currentIndex = 0;
    private int[] slides = {
            R.layout.registration_slide1,
            R.layout.registration_slide2,
            R.layout.registration_slide3,
            R.layout.registration_slide4,
            R.layout.registration_slide5
    };

    private GestureDetectorCompat mDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide index defaults to 0; valid values are 0 to 4, the indexes of the slides array.
        currentIndex = getCurrentSlide();
        setContentView(slides[currentIndex]);

        mDetector = new GestureDetectorCompat(this, new SwipeGestureListener() {
            @Override
            protected void onLeftSwipe() {
                // A left swipe goes to the previous slide and a right swipe to the next, as
                // SwipeGestureListener reports them.
                back(null);
            }

            @Override
            protected void onRightSwipe() {
                next(null);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        this.mDetector.onTouchEvent(event);
        // The detector only observes the event; the handled result still comes from the
        // superclass.
        return super.onTouchEvent(event);
    }

    public void back(View view) {
        int previousSlide = currentIndex - 1;
        // Back does nothing at slide 0, and next does nothing at slide 4, so the ends do not wrap.
        if (previousSlide >= 0) {
            Navigator.redirectToRegistrationSlides(this, previousSlide);
        }
    }

    public void next(View view) {
        int nextSlide = currentIndex + 1;
        if (nextSlide < slides.length) {
            Navigator.redirectToRegistrationSlides(this, nextSlide);
        }
    }

    public void close(View view) {
        // Starts the main screen without finishing this one.
        Navigator.redirectToMain(this);
    }

    private int getCurrentSlide() {
        return getIntent().getIntExtra("slide", 0);
    }
}
