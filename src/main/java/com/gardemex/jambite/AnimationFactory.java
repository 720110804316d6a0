package com.gardemex.jambite;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

/**
 * The card flip between the two sides of a flash card.
 */
public class AnimationFactory {

    /**
     * The way the card turns. LEFT_RIGHT turns it about its vertical centre line.
     */
    public enum FlipDirection {
        LEFT_RIGHT
    }

    /**
     * Flips the flipper to its next child: the shown side turns edge-on during the first duration,
     * then the other side turns in from edge-on during the second.
     *
     * @param viewFlipper a flipper holding the card's sides
     * @param direction the way the card turns
     * @param duration the time of each half of the flip, in milliseconds
     */
    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection direction, long duration) {
        if (viewFlipper.getChildCount() < 2) {
            return;
        }
        Animation out = new FlipAnimation(0f, 90f);
        out.setDuration(duration);
        out.setInterpolator(new AccelerateInterpolator());

        Animation in = new FlipAnimation(-90f, 0f);
        in.setDuration(duration);
        in.setStartOffset(duration);
        in.setInterpolator(new DecelerateInterpolator());

        viewFlipper.setOutAnimation(out);
        viewFlipper.setInAnimation(in);
        viewFlipper.showNext();
    }

    /**
     * Turns a view about its vertical centre line with perspective.
     */
    private static class FlipAnimation extends Animation {

        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
