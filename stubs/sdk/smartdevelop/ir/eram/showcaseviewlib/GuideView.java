// Stand-in for GuideView (showcaseviewlib, not served): a hint is a plain dialog with its title and text; dismissing it calls the GuideListener.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView {

    private final AlertDialog dialog;

    private GuideView(final Builder builder) {
        // Shows a plain AlertDialog with the title and text, whereas the real GuideView draws an
        // overlay highlighting the target view; here that view is only handed to the listener on
        // dismiss.
        dialog = new AlertDialog.Builder(builder.activity)
                .setTitle(builder.title)
                .setMessage(builder.contentText)
                .create();
        dialog.setCanceledOnTouchOutside(builder.dismissType == DismissType.outside);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (builder.guideListener != null) {
                    builder.guideListener.onDismiss(builder.targetView);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {

        private final Activity activity;
        private String title;
        private String contentText;
        private View targetView;
        private DismissType dismissType;
        private GuideListener guideListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
