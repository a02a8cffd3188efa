/*
 * An image view that plays the spinner frame animation as its background from the moment it is
 * created. The drawable resource must be an animation list, or the cast throws. start is posted to
 * run later instead of being called directly.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrorio.documentscanner.R;

public class LoaderView extends AppCompatImageView {


    public LoaderView(Context context) {
        super(context);
        init();
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        setBackgroundResource(R.drawable.spinner);
        final AnimationDrawable frameAnimation = (AnimationDrawable) getBackground();
        post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
    }

}
